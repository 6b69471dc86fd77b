/*
 * Compose tests under Robolectric that drive MainScreen's tuning tab by its on-screen labels.
 * Document pickers are answered with in-memory documents, and each test then checks the view
 * model's bin bytes, toasts or files written under filesDir. Each test instance builds its own vm,
 * service and ft232, and passes all three to MainScreen. open() must run before any check on
 * tables, because it loads both the BIN and the XDF.
 */
package com.telrazo.smartgauge

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInEcu

/** The tuning jobs through the main screen's TUNING tab, with its document pickers answered as a picker would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TuningViewTest {
    /**
     * Order 0 makes this rule wrap the compose rule at order 1, so its setup is in place before
     * that rule launches the ComponentActivity.
     */
    @get:Rule(order = 0)
    val registered = TuneFixtures.registerComponentActivity()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val vm = MainViewModel()
    private val service = BluetoothService(ApplicationProvider.getApplicationContext(), vm)
    /**
     * The controller reports back only through the service's own methods, so USB events reach the
     * same service and vm that the screen shows.
     */
    private val ft232 = Ft232UsbController(ApplicationProvider.getApplicationContext(), service::attachFt232, service::disconnect, service::message)
    /**
     * Recomputed on each read as the 12 fuel-table bytes at TuneFixtures.FUEL, unsigned, so byte
     * -1 reads as 255. It throws if no bin is loaded.
     */
    private val fuel get() = vm.binManager.value!!.binData.copyOfRange(TuneFixtures.FUEL, TuneFixtures.FUEL + 12).map { it.toInt() and 0xFF }

    /** The main screen on its TUNING tab. */
    private fun showTuning() {
        // Granted on the shadow application before MainScreen is composed, so the screen starts
        // with the permission already held.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        rule.setContent { AndroidbtappTheme { MainScreen(vm, service, ft232) } }
        click("จูนตาราง")
    }

    /** Answers the document picker that the last click started with the named document. */
    private fun pick(name: String, bytes: ByteArray) {
        // This takes the last intent started for a result, so pick must follow the click that
        // opened the picker, with no other launch in between.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Delivers RESULT_OK with the Uri that TestDocuments.put returns, as the system picker
        // would.
        shadowOf(rule.activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(TestDocuments.put(rule.activity, name, bytes)))
    }

    private fun open() {
        showTuning()
        click("ไฟล์ BIN")
        pick("test.bin", TuneFixtures.bin())
        click("ตาราง XDF")
        pick("test.xdf", TuneFixtures.xdf.toByteArray())
        // Loading can finish after the picker result, so this waits up to 5 s until both files are
        // set on vm.
        rule.waitUntil(5_000) { vm.binManager.value != null && vm.xdfFile.value != null }
        rule.waitForIdle()
    }

    /** Waits for text that work on another thread brings, letting the main looper run meanwhile. */
    private fun awaitText(text: String) {
        val end = System.currentTimeMillis() + 5_000
        // Polls every 20 ms; waitForIdle lets the main looper deliver work posted from other
        // threads. After 5 s, check throws and the message names the missing text.
        while (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no \"$text\"" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /**
     * Matches the whole text unless substring is true; it fails if several nodes match.
     */
    private fun click(text: String, substring: Boolean = false) = rule.onNode(hasText(text, substring)).performClick()

    private fun openFuel() {
        open()
        click("Fuel Map TPS vs RPM")
        rule.waitForIdle()
    }

    @Test
    fun openBinAndXdfShowsTheTableList() {
        open()
        rule.onNodeWithText("Ignition Map").assertExists()
        rule.onNodeWithText("Cut off").assertExists()
        click("น้ำมัน · 1")
        rule.onNodeWithText("Fuel Map TPS vs RPM").assertExists()
        rule.onNodeWithText("Ignition Map").assertDoesNotExist()
        click("ทั้งหมด · 2")
        rule.onNodeWithText("ค้นหาตาราง").performTextInput("igni")
        rule.onNodeWithText("Fuel Map TPS vs RPM").assertDoesNotExist()
        rule.onNodeWithText("Ignition Map").assertExists()
    }

    @Test
    fun selectingATableShowsItsGrid() {
        openFuel()
        assertEquals("Fuel Map TPS vs RPM", vm.selectedTable.value?.title)
        (60..71).forEach { rule.onNodeWithText("$it").assertExists() }
        rule.onNodeWithText("5000").assertExists()
        click("Fuel Map TPS vs RPM")         // the header title opens the table picker
        click("Ignition Map")
        listOf("10", "15", "20", "25").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun editPercentEntryInterpolateSmoothAndUndoChangeTheBin() {
        openFuel()
        // The fuel cells read 60 to 71 in a grid four columns wide. Clicking 60 selects index 0,
        // and +5% gives 60 × 1.05 = 63.
        click("60")
        click("+5%")
        assertEquals(63, fuel[0])
        click("ใส่ค่า…")
        rule.onNode(hasText("63") and androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("90")
        click("= ตั้งค่า")
        assertEquals(90, fuel[0])
        click("1000")                       // the row header selects row 0
        click("ไล่ค่า ↔")
        // Row 0 is interpolated between its ends 90 and 63 in steps of (63 − 90) / 3 = −9.
        assertEquals(listOf(90, 81, 72, 63), fuel.take(4))
        click("65")
        click("เกลี่ยเรียบ")
        // 65 is index 5, row 1 column 1; smoothing with its neighbours turns it into 72.
        assertEquals(72, fuel[5])
        click("ย้อนกลับ (4)")
        // One undo takes back only the smoothing, so index 5 returns to 65, while the set value
        // and the interpolated row remain.
        assertEquals(listOf(90, 81, 72, 63, 64, 65), fuel.take(6))
    }

    @Test
    fun anOutOfRangeEntryIsRefusedAndTheCellKeepsItsValue() {
        openFuel()
        click("71")
        val before = vm.binManager.value!!.binData.copyOf()
        click("ใส่ค่า…")
        rule.onNode(hasText("71") and androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("300")
        click("= ตั้งค่า")
        // 300 is above 255, the largest value a byte cell holds. The entry is refused with a
        // toast, and the bin stays byte-for-byte the same.
        assertEquals("ค่าเกินช่วงที่ตาราง 8 บิตเก็บได้", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(before, vm.binManager.value!!.binData)
        rule.onNodeWithText("71").assertExists()
    }

    @Test
    fun toggleAFlagWritesItsBit() {
        open()
        rule.onNode(isToggleable()).performClick()
        rule.onNode(isToggleable()).assertIsOn()
        // After the toggle, the whole flag byte must read 0x04, so every bit except this one stays
        // clear.
        assertEquals(0x04, vm.binManager.value!!.binData[TuneFixtures.FLAG].toInt())
    }

    @Test
    fun saveWritesTheEditedBin() {
        open()
        // Edits through vm rather than the grid, so the test covers only the save path.
        vm.setTableCell(vm.xdfFile.value!!.tables[0], 0, 0, 99.0)
        click("บันทึก")
        val dir = File(rule.activity.filesDir, "tune_library")
        // The file name starts with "test_" because the loaded BIN was named test.bin; saving may
        // finish later, hence the wait.
        rule.waitUntil(5_000) { dir.listFiles().orEmpty().any { it.name.startsWith("test_") } }
        val saved = dir.listFiles()!!.single { it.name.startsWith("test_") }.readBytes()
        assertArrayEquals(vm.binManager.value!!.binData, saved)
        assertEquals(99, saved[TuneFixtures.FUEL].toInt())
    }

    @Test
    fun liveAfrSamplesCorrectTheFuelCells() {
        service._isConnected.value = true
        openFuel()
        click("60")
        click("Auto AFR / เครื่องมือเพิ่มเติม")
        click("Auto AFR")
        click("เริ่มเก็บ")
        repeat(5) {
            // Five samples at rpm 1000 and AFR 14.52, with timestamps 1 ms apart, are collected
            // while the fuel cell stays selected.
            vm._afrReading.value = AfrReading(1000, 0.0, 14.52, System.currentTimeMillis() - it)
            rule.waitForIdle()
        }
        click("ใช้แก้ 1 ช่อง")
        // One cell was corrected, going from 60 to 66.
        assertEquals(66, fuel[0])
    }

    @Test
    @Config(shadows = [StandInEcu.Ft232Shadow::class])
    fun autoAfrWithTheStandInConnectedShowsNoAfrAsADash() {
        StandInEcu().apply {
            id = byteArrayOf(0x01, 0x03, 0xD0.toByte(), 0x0D, 0x01)
            tables[0x17] = ByteArray(17).also { it[0] = 0x0F; it[1] = 0xA0.toByte(); it[3] = 60; it[5] = 120; it[12] = 132.toByte(); it[16] = 128.toByte() }
            attachUsb(rule.activity)
        }
        openFuel()
        ft232.start()
        rule.waitUntil(10_000) { vm.afrReading.value != null }
        click("60")
        click("Auto AFR / เครื่องมือเพิ่มเติม")
        click("Auto AFR")
        click("เริ่มเก็บ")
        Thread.sleep(3_000)
        rule.waitForIdle()
        // A dash stands in for the missing AFR. The message passed to assertTrue is the text
        // itself, so a failure names it.
        listOf("4000", "30", "—").forEach { assertTrue(it, rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty()) }
        awaitText("เก็บแล้ว 0 ค่า")
        service.disconnect()
    }

    @Test
    fun libraryImportsAFileAndOpensTheBundledBin() {
        showTuning()
        // With the catalog joined, "เปิดคลังไฟล์" opens the vehicle catalog; the library is in the file menu.
        rule.onNodeWithContentDescription("เมนูไฟล์").performClick()
        click("ไฟล์จูนที่บันทึกไว้")
        awaitText("stock.bin")
        click("นำเข้า BIN/XDF")
        // The colon in the picked name is stored as an underscore, and the contents are kept
        // unchanged.
        pick("My:Tune.XDF", TuneFixtures.xdf.toByteArray())
        awaitText("My_Tune.XDF")
        assertEquals(TuneFixtures.xdf, File(rule.activity.filesDir, "tune_library/My_Tune.XDF").readText())
        click("stock.bin", substring = true)
        click("เปิด")
        rule.waitUntil(5_000) { vm.binManager.value != null }
        // The library's bundled stock.bin is 8192 bytes and becomes the active file label.
        assertEquals(8192, vm.binManager.value!!.binData.size)
        assertEquals("stock.bin", vm.activeFileLabel.value)
    }

    @Test
    fun aLiveValueTileWhoseIdIsNotInTheOrderStillShows() {
        rule.setContent {
            androidx.compose.foundation.lazy.grid.LazyVerticalGrid(androidx.compose.foundation.lazy.grid.GridCells.Fixed(2)) {
                // EXTRA has a value but is missing from the order list ["RPM"]. The tile must
                // still show it, with 7f drawn as "7".
                items(2) { PcLiveValuesGridItem(listOf("RPM", "EXTRA"), listOf("RPM"), mapOf("EXTRA" to 7f), true)(this, it) }
            }
        }
        rule.onNodeWithText("EXTRA").assertExists()
        rule.onNodeWithText("7").assertExists()
    }
}
