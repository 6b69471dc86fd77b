/*
 * Drives MainScreen under Robolectric at 1280×800 dp landscape to check the vehicle catalog and
 * the premium quick tune end to end. Each test composes the screen with one view model and
 * service, moves around by clicking Thai labels, and waits on text through await. Document pickers
 * are answered through the activity shadow by pick, using files that file writes into the cache
 * directory. Results are checked against the stock BIN bytes and against vm.binManager.
 */
package com.telrazo.smartgauge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The catalog and premium jobs, through the main screen and the TUNING tab as it hands them their objects. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CatalogAndPremiumTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup is in place before
     * ComponentActivity is launched.
     */
    @get:Rule(order = 0)
    val registered = TuneFixtures.registerComponentActivity()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh view model and
     * service.
     */
    private val vm = MainViewModel()
    private val service = BluetoothService(ApplicationProvider.getApplicationContext(), vm)
    /**
     * The path resolves against the working directory; these bytes are the reference for every BIN
     * comparison below.
     */
    private val stock = File("src/main/assets/vehicle_catalog/K46-N01.bin").readBytes()

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so has can be polled;
     * substring lets a node match on part of its text.
     */
    private fun has(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil fails the test with a timeout if the text has not appeared within 10 seconds.
     */
    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { has(text, substring) }

    /** The main screen's catalog, opened from the TUNING tab (the first test opens it from the VEHICLE tab). */
    private fun showMainScreen() = rule.setContent {
        AndroidbtappTheme { MainScreen(vm, service, Ft232UsbController(ApplicationProvider.getApplicationContext(), service::attachFt232, service::disconnect, service::message)) }
    }

    private fun catalog() {
        showMainScreen()
        rule.onNodeWithText("จูนตาราง").performClick()
        rule.onNodeWithText("เปิดคลังไฟล์").performScrollTo().performClick()
        await("K46-N01")
    }

    private fun openSheet(id: String) {
        rule.onNodeWithText(id).performClick()
        await("เปิดคู่ไฟล์เพื่อจูน")
    }

    /** Answers the document picker that the sheet started with [file]. */
    private fun pick(button: String, file: File, scroll: Boolean = true) {
        rule.onNodeWithText(button).apply { if (scroll) performScrollTo() }.performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // generateSequence stops at the first null, so first throws NoSuchElementException if no
        // ACTION_OPEN_DOCUMENT intent was started; other started intents are skipped.
        val started = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    private fun file(name: String, bytes: ByteArray) = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun catalogListsModelsAndSearchAndFamilyNarrowThem() {
        showMainScreen()
        rule.onNodeWithText("รุ่นรถ").performClick()
        rule.onNodeWithText("อ่านไฟล์ที่จดไว้").performScrollTo().performClick()
        await("K46-N01")
        listOf("K2F-N01", "K46-N01", "MFN-D01").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("ค้นหา").performTextInput("110 underbone")
        rule.waitForIdle()
        rule.onNodeWithText("K46-N01").assertExists()
        rule.onNodeWithText("K2F-N01").assertDoesNotExist()
        rule.onNodeWithText("ไม่พบรุ่นที่ค้นหา").assertDoesNotExist()
        // Appending " 250" makes the query "110 underbone 250", which matches no model and brings
        // up the empty-result message.
        rule.onNodeWithText("110 underbone").performTextInput(" 250")
        await("ไม่พบรุ่นที่ค้นหา")
        rule.onNodeWithText("ล้างตัวกรอง").performClick()
        // isSelectable limits the match to the family chip, so other nodes showing Offroad cannot
        // make onNode ambiguous.
        rule.onNode(hasText("Offroad") and isSelectable()).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("MFN-D01").assertExists()
        rule.onNodeWithText("K46-N01").assertDoesNotExist()
    }

    @Test
    fun openingAPairShowsItsTablesInTuning() {
        catalog()
        openSheet("K46-N01")
        rule.onNodeWithText("เปิดคู่ไฟล์เพื่อจูน").performScrollTo().performClick()
        await("Fuel TPS vs RPM 1-4")
        rule.onNodeWithText("Ignition Cut RPM").assertExists()
        assertArrayEquals(stock, vm.binManager.value!!.binData)
        // The XDF gives ECU addresses from 0x8000, which the catalog entry's base address rebases.
        assertEquals(0x1100, vm.xdfFile.value!!.tables.first { it.title == "Fuel TPS vs RPM 1-4" }.address)
    }

    @Test
    fun aSavedTunedBinOfTheWrongSizeIsRefused() {
        catalog()
        openSheet("K46-N01")
        // copyOf(0x8000) gives a file of exactly 0x8000 bytes, which must be refused and leave
        // binManager null.
        pick("เลือก BIN ที่บันทึกไว้ในเครื่อง", file("half.bin", stock.copyOf(0x8000)))
        await("ไม่ตรงกับ BIN ของรุ่นนี้", substring = true)
        assertEquals(null, vm.binManager.value)
    }

    @Test
    fun aTunersFileIsFixedAndOpenedOrRefused() {
        catalog()
        openSheet("K46-N01")
        pick("เลือกไฟล์", file("short.bin", stock.copyOf(0xC000)), scroll = false)
        await("ไฟล์แทรกโค้ดนี้ไม่เข้ากับ BIN และ XDF ที่เลือก")
        assertEquals(null, vm.binManager.value)

        // One byte at 0x1100, the fuel table's start, changes with no checksum update, so the
        // checksum assertion checks what the opening path produced.
        val tuned = stock.copyOf().also { it[0x1100] = 0x20 }
        pick("เลือกไฟล์", file("tuned.bin", tuned), scroll = false)
        await("Fuel TPS vs RPM 1-4")
        val opened = vm.binManager.value!!.binData
        assertEquals(0x20.toByte(), opened[0x1100])
        assertTrue(KeihinProtocol.isChecksumValid(opened))
    }

    @Test
    fun premiumTuneChangesTheExpectedCellsAndUndoRestoresThem() {
        val ctx = rule.activity
        val dir = File(ctx.cacheDir, "pair").apply { mkdirs() }
        val xdf = File(dir, "K46-N01.xdf").apply { writeBytes(File("src/main/assets/vehicle_catalog/K46-N01.xdf").readBytes()) }
        val bin = file("K46-N01.bin", stock)
        showMainScreen()
        rule.onNodeWithText("จูนตาราง").performClick()
        // Loads the pair directly, without the catalog sheet; 0x8000 is the base the XDF addresses
        // start from.
        kotlinx.coroutines.runBlocking { vm.loadCatalogPair(ctx, Uri.fromFile(bin), Uri.fromFile(xdf), 0x8000, "K46-N01.bin") }
        await("💎 จูนด่วน Premium")
        rule.onNodeWithText("💎 จูนด่วน Premium").performClick()
        await("PREMIUM QUICK TUNE")
        rule.onNodeWithText("คำนวณแล้วยืนยัน").performClick()
        await("สร้างทันที")
        rule.onNodeWithText("สร้างทันที").performClick()
        await("สร้างไฟล์จูนสำเร็จ")
        rule.onNodeWithText("เสร็จแล้ว").performClick()
        val data = vm.binManager.value!!.binData
        // Row 4 (TPS 30) × column 6 (RPM 4000) lies in zone 2 of "daily": fuel +1 %, ignition +0.25°.
        val fuel = { b: ByteArray, o: Int -> ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF) }
        // Row-major index with 16 columns: 4 × 16 + 6 = 70, at byte 140 of the two-byte fuel table
        // and byte 70 of the one-byte ignition table.
        val cell = 4 * 16 + 6
        assertEquals(3380, fuel(stock, 0x1100 + 2 * cell))
        // 3380 × 1.01 = 3413.8, so the expected 3414 is the rounded-up result.
        assertEquals(3414, fuel(data, 0x1100 + 2 * cell))
        assertEquals(stock[0x1400 + cell] + 1, data[0x1400 + cell].toInt())
        // Zone 0 (idle, TPS 0 at 1000 RPM) gets +0.5 % fuel and no ignition change.
        assertEquals(fuel(stock, 0x1100) * 1005 / 1000, fuel(data, 0x1100))
        assertEquals(stock[0x1400], data[0x1400])

        // Undo must restore every byte of the stock BIN and then remove its own button.
        await("คืนค่า")
        rule.onNodeWithText("คืนค่า").performClick()
        rule.waitForIdle()
        assertArrayEquals(stock, vm.binManager.value!!.binData)
        rule.onNodeWithText("คืนค่า").assertDoesNotExist()
    }

    @Test
    fun autoMatchFindsThePairForTheEcuId() {
        // Set before setContent, so the screen has the ECU id from its first composition.
        vm._ecuId.value = "0101A10F01"
        showMainScreen()
        rule.onNodeWithText("จูนตาราง").performClick()
        await("ECU 0101A10F01 ตรงกับคลัง: Underbone K46-N01.bin + K46-N01.xdf")
    }
}
