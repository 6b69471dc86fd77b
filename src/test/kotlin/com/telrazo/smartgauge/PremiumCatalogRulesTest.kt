/*
 * Loads the real K2F-N01 XDF and BIN from src/main/assets by a relative path, so the tests run
 * with the module directory as the working directory. premiumSelection picks target tables,
 * planPremium turns a PremiumProfile and limiter inputs into ByteChange lists and summaries, and
 * applyByteChanges writes these onto a copy of the BIN. Refusals arrive as PremiumTuneException
 * messages, which failure captures. Rebasing of catalog definitions, choosing the XDF for a BIN,
 * and the digest check when copying a catalog file are covered as well.
 */
package com.telrazo.smartgauge

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the premium quick tune and the catalog, on the catalog's own K2F/K46 pairs. */
@RunWith(AndroidJUnit4::class)
class PremiumCatalogRulesTest {
    private fun asset(name: String) = File("src/main/assets/vehicle_catalog/$name")
    private val xdf = asset("K2F-N01.xdf").inputStream().use { XdfParser().parse(it) }
    private val bin = asset("K2F-N01.bin").readBytes()
    private val gear = premiumSelection(xdf, bin.size)
    private fun table(title: String) = xdf.tables.first { it.title == title }
    /**
     * Reads a big-endian unsigned 16-bit value: the bytes 0x12, 0x34 give 0x1234.
     */
    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    /**
     * Returns an empty string when the block does not throw, so an assertEquals against an
     * expected message also fails if no exception was raised.
     */
    private fun failure(block: () -> Unit): String = try { block(); "" } catch (e: PremiumTuneException) { e.message!! }
    /**
     * Five values per zone, in the zone order listed above the checks below. Fuel entries are
     * percentages and ignition entries are added to the scaled cell value.
     */
    private val zoned = PremiumProfile("t", "t", "", listOf(0.5, 1.0, 1.5, 2.0, -0.5), listOf(0.0, 0.25, 0.5, -0.25, -0.5), 0)

    @Test
    fun premiumSelectionFindsGearAndAutomaticTables() {
        assertEquals(PremiumVehicle.GEAR, gear.vehicle)
        assertEquals(listOf("Fuel TPS vs RPM 1-4", "Fuel TPS vs RPM N", "Ignition 1-4", "Ignition N"), gear.targets.map { it.table.title })
        assertEquals(listOf(PremiumKind.FUEL, PremiumKind.FUEL, PremiumKind.IGNITION, PremiumKind.IGNITION), gear.targets.map { it.kind })

        // The constructor arguments run id, title, address, rows, columns, bits. With no gear
        // tables this counts as an automatic vehicle. "Fuel idle TPS" is left out, and the targets
        // come in fuel, main ignition, idle ignition order rather than XDF order.
        val auto = XdfFile(listOf(
            XdfTable("1", "Fuel idle TPS", 0x4000, 20, 20, 16),
            XdfTable("2", "Fuel main TPS", 0x1000, 20, 20, 16),
            XdfTable("3", "Ignition idle", 0x3000, 1, 20, 8),
            XdfTable("4", "Ignition main", 0x2000, 20, 20, 8),
        ))
        val automatic = premiumSelection(auto, 0x40000)
        assertEquals(PremiumVehicle.AUTOMATIC, automatic.vehicle)
        assertEquals(listOf("Fuel main TPS", "Ignition main", "Ignition idle"), automatic.targets.map { it.table.title })

        // A file holding only the RPM table fits neither vehicle kind, and the message lists the
        // requirements for both.
        val neither = failure { premiumSelection(XdfFile(listOf(table("Engine RPM"))), bin.size) }
        assertTrue(neither, "รถเกียร์:" in neither && "รถออโต:" in neither)
    }

    @Test
    fun planPremiumScalesEachZoneAndChecksItsLimits() {
        val plan = planPremium(bin, xdf, gear, zoned, emptyMap())
        val tuned = bin.copyOf().also { assertTrue(applyByteChanges(it, plan.changes)) }
        val fuel = table("Fuel TPS vs RPM 1-4"); val ignition = table("Ignition 1-4")
        // (row = TPS index, column = RPM index) → zone: idle, part throttle low, mid, full load, top RPM.
        listOf(Triple(0, 0, 0), Triple(2, 4, 1), Triple(4, 6, 2), Triple(7, 6, 3), Triple(4, 15, 4)).forEach { (row, col, zone) ->
            val o = fuel.cellOffset(row, col)
            // A fuel cell is read as raw / 1000 and must equal old × (1 + pct / 100). Raw 12,000
            // in zone 1 (1.0 %) should become 12.12. The 0.0006 tolerance covers rounding back to
            // a whole raw value, which is at most 0.0005 after dividing by 1000. Ignition is raw /
            // 4 plus the zone's value, with an exact match.
            assertEquals("zone $zone", u16(bin, o) / 1000.0 * (1 + zoned.fuel[zone] / 100), u16(tuned, o) / 1000.0, 0.0006)
            val i = ignition.cellOffset(row, col)
            assertEquals("zone $zone", (bin[i].toInt() and 0xFF) / 4.0 + zoned.ignition[zone], (tuned[i].toInt() and 0xFF) / 4.0, 1e-9)
        }
        // The three idle cells keep their ignition (zone 0 adds nothing there).
        assertEquals(listOf(128, 128, 125, 125), plan.tableSummary.map { it.second })

        val tooRich = zoned.copy(fuel = listOf(0.5, 1.0, 2.5, 1.0, 1.0))
        val tooAdvanced = zoned.copy(ignition = listOf(0.0, 0.75, 0.0, 0.0, 0.0))
        // tooRich raises zone 2 from 1.5 to 2.5, and tooAdvanced raises zone 1 from 0.25 to 0.75.
        // Both exceed the profile's bounds and get the same message.
        listOf(tooRich, tooAdvanced).forEach { assertEquals("ค่าจูนเกินขอบเขตของโปรไฟล์", failure { planPremium(bin, xdf, gear, it, emptyMap()) }) }

        // Replaces the table only on fuel targets, keeping the ignition targets as they are.
        fun fuelAs(change: (XdfTable) -> XdfTable) = gear.copy(targets = gear.targets.map { if (it.kind == PremiumKind.FUEL) it.copy(table = change(it.table)) else it })
        // "X/0" cannot be solved back to a raw value, so the plan fails with the storage message.
        // A signed fuel table is refused as a data format not yet handled.
        assertTrue(failure { planPremium(bin, xdf, fuelAs { it.copy(formula = "X/0") }, zoned, emptyMap()) }.endsWith("ไม่สามารถเก็บค่าจูนได้"))
        assertEquals("รูปแบบข้อมูลตารางนี้ยังไม่รองรับจูนพร้อมกัน", failure { planPremium(bin, xdf, fuelAs { it.copy(signed = true) }, zoned, emptyMap()) })
    }

    @Test
    fun limitersChangeTheirCellsAndTheRpmTailUnlessTheyOverlap() {
        // Limiter inputs are strings keyed as kind.level. "9,500" is accepted as 9500. The fuel
        // high value lands in Fuel Cut RPM cell (0, 1) and in the last Engine RPM column, and
        // these two inputs give three summary entries.
        val plan = planPremium(bin, xdf, gear, premiumProfiles[0], mapOf("fuel.high" to "9,500", "ignition.low" to "8900"))
        val tuned = bin.copyOf().also { assertTrue(applyByteChanges(it, plan.changes)) }
        assertEquals(9500, u16(tuned, table("Fuel Cut RPM").cellOffset(0, 1)))
        assertEquals(8900, u16(tuned, table("Ignition Cut RPM").cellOffset(0, 0)))
        assertEquals(9500, u16(tuned, table("Engine RPM").cellOffset(0, 15)))
        assertEquals(3, plan.limiterSummary.size)
        // An ignition low of 9500 is refused; only the text after the first ": " is compared.
        assertEquals("Low ต้องน้อยกว่า High", failure { planPremium(bin, xdf, gear, premiumProfiles[0], mapOf("ignition.low" to "9500")) }.substringAfter(": "))

        val fuelMap = table("Fuel TPS vs RPM 1-4")
        // Moving Fuel Cut RPM two bytes into the fuel map's storage makes a limiter write land on
        // map cells. planPremium refuses this with the overlap message.
        val overlapping = xdf.copy(tables = xdf.tables.map { if (it.title == "Fuel Cut RPM") it.copy(address = fuelMap.address + 2) else it })
        val message = failure { planPremium(bin, overlapping, gear, premiumProfiles[0], mapOf("fuel.low" to "100", "fuel.high" to "8500")) }
        assertTrue(message, message.startsWith("ตำแหน่งรอบหรือแกน RPM ซ้อน"))
    }

    @Test
    fun applyByteChangesGoesForwardAndBackOnlyOnMatchingBytes() {
        // Each ByteChange holds an offset, the bytes expected there and the bytes to write. A
        // second forward pass fails because the data no longer holds the old bytes.
        val data = byteArrayOf(1, 2, 3, 4)
        val changes = listOf(ByteChange(0, byteArrayOf(1), byteArrayOf(9)), ByteChange(2, byteArrayOf(3, 4), byteArrayOf(7, 8)))
        assertTrue(applyByteChanges(data, changes))
        assertArrayEquals(byteArrayOf(9, 2, 7, 8), data)
        assertFalse(applyByteChanges(data, changes))
        data[3] = 0
        // Reverse fails when any one byte differs. The array stays 9, 2, 7, 0, so no part of the
        // batch is written before every change has been checked.
        assertFalse(applyByteChanges(data, changes, reverse = true))
        assertArrayEquals(byteArrayOf(9, 2, 7, 0), data)
        data[3] = 8
        assertTrue(applyByteChanges(data, changes, reverse = true))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), data)
    }

    @Test
    fun prepareCatalogDefinitionRebasesAndRefusesTablesOutsideTheBin() {
        val ecu = asset("K46-N01.xdf").inputStream().use { XdfParser().parse(it) }
        // With a 0x10000 size and 0x8000 as the third argument, the fuel table and its axes land
        // at low offsets inside the BIN. With a 0x8000 size and 0 some address falls past the end,
        // and the whole definition is refused.
        val fuel = prepareCatalogDefinition(ecu, 0x10000, 0x8000).tables.first { it.title == "Fuel TPS vs RPM 1-4" }
        assertEquals(0x1100, fuel.address)
        assertEquals(0x1000, fuel.xAxis!!.address)
        assertEquals(0x1020, fuel.yAxis!!.address)
        val outside = runCatching { prepareCatalogDefinition(ecu, 0x8000, 0) }.exceptionOrNull()
        assertEquals("ตำแหน่งใน XDF เกินขนาด BIN คู่นี้ยังไม่รองรับในแอป", outside?.message)
        // An empty XdfFile has no supported table and is refused with that message.
        assertEquals("XDF ไม่มีตารางที่แอปรองรับ", runCatching { prepareCatalogDefinition(XdfFile(), 0x10000) }.exceptionOrNull()?.message)
    }

    @Test
    fun preferredXdfTakesTheBinStemThenTheModelIdThenTheOnlyOne() {
        // Builds a CatalogFile whose kind is the extension and whose note is the last argument.
        fun f(name: String, note: String = "") = CatalogFile(name, name.substringAfterLast('.'), 1, "", name, 0, note)
        val model = CatalogModel("M1", "", "", "", "", listOf(f("A.bin"), f("B.bin"), f("a.xdf"), f("m1.xdf"), f("other.xdf")))
        // The BIN stem "A" matches "a.xdf" regardless of case. "B" has no stem match, so the model
        // id M1 picks m1.xdf. With id M2 and several XDFs left, none is chosen.
        assertEquals("a.xdf", preferredXdf(model, f("A.bin"))?.name)
        assertEquals("m1.xdf", preferredXdf(model, f("B.bin"))?.name)
        assertNull(preferredXdf(model.copy(id = "M2"), f("B.bin")))
        // With this note on a.xdf, the stem match is passed over and other.xdf is taken as the
        // only remaining XDF; a null BIN gives null.
        assertEquals("other.xdf", preferredXdf(model.copy(files = listOf(f("a.xdf", "ต้องแก้แกน"), f("other.xdf"))), f("A.bin"))?.name)
        assertNull(preferredXdf(model, null))
    }

    @Test
    fun copyCatalogFileRefusesADigestMismatch() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val entry = readVehicleCatalog(context).first { it.id == "K2F-N01" }.bins.single()
        assertArrayEquals(bin, copyCatalogFile(context, entry).readBytes())
        // A digest that differs from the file's real SHA-256 makes copyCatalogFile throw with the
        // file name in its message, instead of returning a file.
        val wrong = runCatching { copyCatalogFile(context, entry.copy(sha256 = "0".repeat(64))) }.exceptionOrNull()
        assertEquals("ตรวจสอบไฟล์ K2F-N01.bin ไม่ผ่าน", wrong?.message)
    }
}
