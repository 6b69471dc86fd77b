/*
 * Checks the rules the tuning jobs rest on: XdfParser, BinManager reads and writes,
 * FormulaEvaluator in both directions, grid interpolation, tune adjustments, live AFR sessions,
 * zone mapping and importTuneFile naming. parse feeds a string through the parser's stream input.
 * table wraps a z axis, plus optional other axes or header content, in a minimal one-table XDF, so
 * each case states only the XML it varies.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that the tuning jobs rest on: XDF parsing, formulas, BIN access, grid edits, zones, import names. */
@RunWith(AndroidJUnit4::class)
class TuneRulesTest {
    private fun parse(xdf: String) = XdfParser().parse(xdf.byteInputStream())

    private fun table(z: String, axes: String = "", extra: String = "") = parse(
        """<XDFFORMAT>$extra<XDFTABLE uniqueid="0x1"><title>T</title>$axes<XDFAXIS id="z">$z</XDFAXIS></XDFTABLE></XDFFORMAT>"""
    ).tables.first()

    @Test
    fun xdfParserReadsDefaultsAxesFlagsAndTheFileDigest() {
        val file = parse(TuneFixtures.xdf)
        assertEquals(listOf("Fuel Map TPS vs RPM", "Ignition Map"), file.tables.map { it.title })
        // The digest is lowercase hex of the exact bytes parsed, here the fixture's UTF-8 text.
        val digest = MessageDigest.getInstance("SHA-256").digest(TuneFixtures.xdf.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(digest, file.sha256)
        val fuel = file.tables[0]
        // Rows come from the y axis indexcount (3) and columns from the x axis (4).
        assertEquals(3 to 4, fuel.rows to fuel.columns)
        // Typeflags 0x02 make only the axis little-endian; the table itself follows DEFAULTS. The
        // fixture stores 1000 low byte first and reads it back as 1000.
        assertTrue(fuel.yAxis!!.littleEndian)          // typeflags 0x02
        assertFalse(fuel.littleEndian)                 // DEFAULTS lsbfirst="0"
        val ignition = file.tables[1]
        // Whitespace is removed from the equation: "X * 0.5" is stored as "X*0.5".
        assertEquals("X*0.5", ignition.formula)
        assertEquals(16, ignition.elementSizeBits)
        assertEquals(XdfFlag("0x300", "Cut off", 0x20, 8, 0x04), file.flags.single())
        val bin = BinManager(TuneFixtures.bin())
        assertArrayEquals(doubleArrayOf(1000.0, 3000.0, 5000.0), bin.readAxisValues(fuel.yAxis!!), 0.0)
        // Raw big-endian values 20, 30, 40, 50, with the low byte at the odd address, times 0.5
        // give 10 to 25.
        assertEquals(listOf(10.0, 15.0, 20.0, 25.0), bin.readTableValues(ignition).flatMap { it.toList() })
    }

    @Test
    fun tableSizeComesFromTheDataWhenAnAxisGivesNoCount() {
        val t = table("""<EMBEDDEDDATA mmedaddress="0x10" mmedrowcount="3" mmedcolcount="2" />""", """<XDFAXIS id="x" /><XDFAXIS id="y" />""")
        // With no indexcount, the size comes from mmedrowcount and mmedcolcount. A y indexcount of
        // 5 overrides the row count of 3, while the columns still come from the data's 2.
        assertEquals(3 to 2, t.rows to t.columns)
        val byAxis = table("""<EMBEDDEDDATA mmedaddress="0x10" mmedrowcount="3" mmedcolcount="2" />""", """<XDFAXIS id="y"><indexcount>5</indexcount></XDFAXIS>""")
        assertEquals(5 to 2, byAxis.rows to byAxis.columns)
    }

    @Test
    fun stridesSpaceTheCells() {
        // The major stride, 16 bits, is 2 bytes between columns and the minor stride, 64 bits, is
        // 8 bytes between rows: cell (1, 1) = 0x10 + 8 + 2 = 0x1A.
        val t = table("""<EMBEDDEDDATA mmedaddress="0x10" mmedrowcount="2" mmedcolcount="2" mmedmajorstridebits="16" mmedminorstridebits="64" />""")
        assertEquals(listOf(0x10, 0x12, 0x18, 0x1A), listOf(t.cellOffset(0, 0), t.cellOffset(0, 1), t.cellOffset(1, 0), t.cellOffset(1, 1)))
        val packed = table("""<EMBEDDEDDATA mmedaddress="0x10" mmedelementsizebits="16" mmedrowcount="2" mmedcolcount="3" />""")
        // Without strides, 16-bit cells are packed: 3 columns make 6 bytes per row, so (1, 2) =
        // 0x10 + 6 + 4.
        assertEquals(0x10 + 6 + 4, packed.cellOffset(1, 2))
    }

    @Test
    fun linkedAxesTakeTheirOwnersStorage() {
        val owner = """<XDFTABLE uniqueid="0xA0"><title>RPM Breakpoints</title><XDFAXIS id="z"><EMBEDDEDDATA mmedaddress="0x60" mmedelementsizebits="16" mmedcolcount="4" /><MATH equation="X*10" /></XDFAXIS></XDFTABLE>"""
        val file = parse("""<XDFFORMAT>$owner<XDFTABLE uniqueid="0x1"><title>T</title><XDFAXIS id="x"><title>RPM</title><indexcount>4</indexcount><EMBEDINFO type="3" linkobjid="0x00A0" /></XDFAXIS><XDFAXIS id="z"><EMBEDDEDDATA mmedaddress="0x10" mmedcolcount="4" /></XDFAXIS></XDFTABLE></XDFFORMAT>""")
        val axis = file.tables[1].xAxis!!
        // A type 3 EMBEDINFO takes address, size and formula from the owner table's z axis. Ids
        // compare by value, so "0x00A0" finds "0xA0", and the title becomes "axis / owner".
        assertEquals(listOf<Any>(0x60, true, 16, "X*10", "RPM / RPM Breakpoints"), listOf(axis.address, axis.hasAddress, axis.elementSizeBits, axis.formula, axis.title))
        // A link to an id no table has is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            parse("""<XDFFORMAT><XDFTABLE uniqueid="0x1"><XDFAXIS id="x"><indexcount>4</indexcount><EMBEDINFO type="3" linkobjid="0xB0" /></XDFAXIS></XDFTABLE></XDFFORMAT>""")
        }
    }

    @Test
    fun badXdfFilesAreRefused() {
        // These typeflags, a 12-bit element size and malformed XML are all refused instead of
        // being read.
        assertThrows(IllegalArgumentException::class.java) { table("""<EMBEDDEDDATA mmedaddress="0x10" mmedtypeflags="0x08" />""") }
        assertThrows(IllegalArgumentException::class.java) { table("""<EMBEDDEDDATA mmedaddress="0x10" mmedelementsizebits="12" />""") }
        assertThrows(IllegalArgumentException::class.java) { table("""<EMBEDDEDDATA mmedaddress="0x10" mmedtypeflags="0x04" />""") }
        assertThrows(Exception::class.java) { parse("<XDFFORMAT><XDFTABLE><title>T</XDFTABLE>") }
    }

    @Test
    fun formulaEvaluateAndReverse() {
        // 1e7 × 0.5; "X*" cannot be parsed, so the input comes back unchanged, and an expression
        // without X is evaluated on its own.
        assertEquals(5_000_000.0, FormulaEvaluator.evaluate("X*0.5", 1.0e7), 0.0)
        assertEquals(60.0, FormulaEvaluator.evaluate("X - 40", 100.0), 0.0)
        assertEquals(7.0, FormulaEvaluator.evaluate("X*", 7.0), 0.0)     // unparseable: identity
        assertEquals(14.0, FormulaEvaluator.evaluate("2+3*4", 0.0), 0.0)
        // reverse solves for X: X*2+1 = 11 gives 5, and 100 − X*4 = 84 gives 4. Results are
        // rounded to whole numbers unless roundToInteger is false, which keeps 3.3.
        assertEquals(60.0, FormulaEvaluator.reverse("X-40", 20.0), 0.0)
        assertEquals(5.0, FormulaEvaluator.reverse("X*2+1", 11.0), 0.0)
        assertEquals(4.0, FormulaEvaluator.reverse("100-X*4", 84.0), 0.0)
        assertEquals(3.3, FormulaEvaluator.reverse("X*3", 9.9, roundToInteger = false), 1e-9)
    }

    @Test
    fun binManagerRoundTripsAndRangeErrors() {
        val bin = BinManager(ByteArray(16))
        // Arguments run id, title, address, rows, columns, bits. Big-endian 0x1234 is written as
        // 0x12 then 0x34.
        val be16 = XdfTable("a", "a", 0, 1, 1, 16, littleEndian = false)
        bin.writeTableValue(be16, 0, 0, 0x1234.toDouble())
        assertEquals(listOf(0x12, 0x34), bin.binData.take(2).map { it.toInt() })
        val le16 = be16.copy(address = 2, littleEndian = true, signed = true)
        bin.writeTableValue(le16, 0, 0, -2.0)
        assertEquals(-2.0, bin.readTableValues(le16)[0][0], 0.0)
        // A float cell with X*2 reads back the 3.0 that was written, so writing applies the
        // reverse formula before storing.
        val f32 = XdfTable("f", "f", 4, 1, 1, 32, floatingPoint = true, formula = "X*2")
        bin.writeTableValue(f32, 0, 0, 3.0)
        assertEquals(3.0, bin.readTableValues(f32)[0][0], 1e-6)
        val u8 = XdfTable("u", "u", 8, 1, 1, 8)
        // Values outside the raw range are refused: 256 for unsigned 8-bit, −129 for signed. 255.4
        // is rounded to 255.
        assertThrows(IllegalArgumentException::class.java) { bin.writeTableValue(u8, 0, 0, 256.0) }
        assertThrows(IllegalArgumentException::class.java) { bin.writeTableValue(u8.copy(signed = true), 0, 0, -129.0) }
        bin.writeTableValue(u8, 0, 0, 255.4)
        assertEquals(255.0, bin.readTableValues(u8)[0][0], 0.0)
        // Address 40 lies past the 16-byte array: the write changes nothing and the read gives 0.
        val outside = u8.copy(address = 40)
        bin.writeTableValue(outside, 0, 0, 9.0)
        assertEquals(0.0, bin.readTableValues(outside)[0][0], 0.0)
        val flag = XdfFlag("x", "x", 9, 8, 0x06)
        bin.binData[9] = 0x81.toByte()
        // Setting the flag ORs in the mask, 0x81 | 0x06 = 0x87. Clearing removes only the masked
        // bits and restores 0x81.
        bin.writeFlag(flag, true)
        assertEquals(0x87, bin.binData[9].toInt() and 0xFF)
        bin.writeFlag(flag, false)
        assertEquals(0x81, bin.binData[9].toInt() and 0xFF)
        assertFalse(bin.readFlag(flag))
    }

    @Test
    fun interpolateGridFillsBetweenTheEnds() {
        val values = listOf(listOf(10.0, 0.0, 0.0, 0.0, 20.0), listOf(0.0, 0.0, 0.0, 0.0, 40.0))
        // Row 0 of a 2×5 grid is filled linearly between its ends: (20 − 10) / 4 = 2.5 per cell.
        val row = interpolateGrid(values, gridRow(2, 5, 0), horizontal = true)
        assertEquals(listOf(10.0, 12.5, 15.0, 17.5, 20.0), (0..4).map { row.getValue(0 to it) })
        // Column 4 has only two rows, so there is no cell between its ends and nothing is
        // returned.
        assertEquals(emptyMap<Pair<Int, Int>, Double>(), interpolateGrid(values, gridColumn(2, 5, 4), horizontal = false))
    }

    @Test
    fun tuneAdjustmentPercentAndAfr() {
        // percent(10, 5) = 10 × 1.05, and 150 % is refused. afrPercent(14.52, 13.2) = 14.52 / 13.2
        // − 1 = 10 %. 18 / 14 would be 28.6 % but is held at 20, and 30 is refused.
        assertEquals(10.5, TuneAdjustment.percent(10.0, 5.0), 1e-9)
        assertThrows(IllegalArgumentException::class.java) { TuneAdjustment.percent(10.0, 150.0) }
        assertEquals(20.0, TuneAdjustment.afrPercent(18.0, 14.0), 0.0)
        assertEquals(10.0, TuneAdjustment.afrPercent(14.52, 13.2), 1e-9)
        assertThrows(IllegalArgumentException::class.java) { TuneAdjustment.afrPercent(30.0, 14.0) }
    }

    @Test
    fun liveAfrSessionCorrectsOnlyWellSampledSelectedCells() {
        val session = LiveAfrSession()
        val rows = doubleArrayOf(1000.0, 3000.0)
        val cols = doubleArrayOf(0.0, 50.0)
        val now = 10_000L
        // Readings map to their nearest cells: 1100 rpm / 5 % to (0, 0), and 2900 / 45 to (1, 1).
        // Cell (0, 0) gets 5 samples and (1, 1) gets 4.
        repeat(5) { session.capture(AfrReading(1100, 5.0, 14.52, now), now, rows, cols, setOf(0 to 0, 1 to 1)) }
        repeat(4) { session.capture(AfrReading(2900, 45.0, 12.0, now), now, rows, cols, setOf(0 to 0, 1 to 1)) }
        // A reading 2,000 ms old and one at 3100 rpm, beyond the last breakpoint of 3000, are both
        // left uncounted, so the total stays 9.
        session.capture(AfrReading(1100, 5.0, 14.52, now - 2_000), now, rows, cols, setOf(0 to 0))   // stale
        session.capture(AfrReading(3100, 5.0, 14.52, now), now, rows, cols, setOf(0 to 0))           // outside the axis
        assertEquals(9, session.count())
        // Only (0, 0) is corrected; its 4-sample neighbour is not. The correction is 14.52 / 13.2
        // − 1 = 10 %.
        assertEquals(setOf(0 to 0), session.corrections(13.2).keys)
        assertEquals(10.0, session.corrections(13.2).getValue(0 to 0), 1e-9)
    }

    @Test
    fun pcZoneCellsFollowTheAxes() {
        val fuel = parse(TuneFixtures.xdf).tables[0]
        val rpm = doubleArrayOf(1000.0, 3000.0, 5000.0)
        val tps = doubleArrayOf(0.0, 10.0, 50.0, 100.0)
        val zones = pcZoneCells(fuel, rpm, tps)
        // Row 0 (1000 rpm) across TPS 0, 10, 50, 100 gives zones 0, 1, 2, 4. Row 1 (3000 rpm)
        // gives 1, 1, 2, 3.
        assertEquals(listOf(0, 1, 2, 4), (0..3).map { zones.getValue(0 to it) })
        assertEquals(listOf(1, 1, 2, 3), (0..3).map { zones.getValue(1 to it) })
        val swapped = fuel.copy(xAxis = fuel.yAxis, yAxis = fuel.xAxis, title = "Fuel")
        // With the axes swapped, cell (3, 1) is TPS 100 at 3000 rpm and still maps to zone 3. A
        // title the function does not take as fuel, or a TPS axis ending at 120, gives an empty
        // map.
        assertEquals(3, pcZoneCells(swapped, tps, rpm).getValue(3 to 1))
        assertEquals(emptyMap<Pair<Int, Int>, Int>(), pcZoneCells(fuel.copy(title = "Other"), rpm, tps))
        assertEquals(emptyMap<Pair<Int, Int>, Int>(), pcZoneCells(fuel, rpm, doubleArrayOf(0.0, 10.0, 50.0, 120.0)))
    }

    @Test
    fun importTuneFileNameRules() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val folder = File(context.filesDir, "lib").apply { mkdirs() }
        val busy = mutableStateOf(false)
        val files = mutableStateOf(emptyList<File>())
        val message = mutableStateOf("")
        // The name "../up/My:Tune.BIN" loses its path part and ":" becomes "_". Importing the same
        // name again adds an 8-hex-digit prefix instead of overwriting the first file.
        importTuneFile(busy, context, TestDocuments.put(context, "../up/My:Tune.BIN", byteArrayOf(1)), folder, files, message)
        assertEquals(listOf("My_Tune.BIN"), files.value.map { it.name })
        importTuneFile(busy, context, TestDocuments.put(context, "My:Tune.BIN", byteArrayOf(2)), folder, files, message)
        assertTrue(files.value.any { it.name.matches(Regex("[0-9a-f]{8}_My_Tune.BIN")) })
        // Only .bin and .xdf are accepted, and an empty file is refused. The folder keeps just the
        // two good imports, and busy is false again afterwards.
        importTuneFile(busy, context, TestDocuments.put(context, "notes.txt", byteArrayOf(3)), folder, files, message)
        assertEquals("เลือกไฟล์ .bin หรือ .xdf เท่านั้น", message.value)
        importTuneFile(busy, context, TestDocuments.put(context, "empty.xdf", byteArrayOf()), folder, files, message)
        assertEquals("ไฟล์ว่าง", message.value)
        assertEquals(2, folder.list()!!.size)
        assertFalse(busy.value)
    }
}
