package com.telrazo.smartgauge

import android.net.Uri
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StandInEcu
import stubs.StandInEcuFlash

@RunWith(AndroidJUnit4::class)
@Config(shadows = [StandInEcu.Ft232Shadow::class], qualifiers = "w1280dp-h800dp-land")
class FlashJobsTest {
    @get:Rule(order = 0)
    val registered = TuneFixtures.registerComponentActivity()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val ecu = StandInEcu().apply { id = byteArrayOf(0x01, 0x04, 0x08, 0x0F, 0x01) }
    private val flash = StandInEcuFlash(ecu)
    private val viewModel = MainViewModel()
    /**
     * Each test may create its own service, so all of them are kept for the teardown.
     */
    private val services = mutableListOf<BluetoothService>()

    @After
    fun closeSessions() = services.forEach(BluetoothService::disconnect)

    /** 16 chunks of random bytes; chunk 3 and the last are blank, so they are not written. */
    private val bin = Random(5).nextBytes(0x800).also {
        it.fill(0xFF.toByte(), 0x180, 0x200)
        it.fill(0xFF.toByte(), 0x780, 0x800)
    }

    /**
     * The main looper is idled on every round so posted work runs while polling, and check fails
     * the test with "timed out" after ms.
     */
    private fun waitFor(ms: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun connect(): BluetoothService {
        ecu.attachUsb(context)
        val service = BluetoothService(context, viewModel).also(services::add)
        Ft232UsbController(context, service::attachFt232, service::disconnect, service::message).start()
        // The session is usable only once the id read has filled ecuId.
        waitFor { viewModel.ecuId.value.isNotEmpty() }
        return service
    }

    private fun awaitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun flashFromTheTuningScreenWritesTheImageIntoTheEcu() {
        val service = connect()
        val (binFile, xdfFile) = TuneFixtures.write(File(context.cacheDir, "fixtures"))
        rule.setContent {
            // The last two callbacks load the XDF and BIN files when their buttons are tapped.
            TuningView(viewModel, service, 1f, {}, { viewModel.loadXdf(context, Uri.fromFile(xdfFile)) },
                { viewModel.loadBin(context, Uri.fromFile(binFile)) })
        }
        rule.onNodeWithText("ไฟล์ BIN").performClick()
        rule.onNodeWithText("ตาราง XDF").performClick()
        rule.waitUntil(5_000) { viewModel.binManager.value != null && viewModel.xdfFile.value != null }
        rule.onNodeWithText("อัดเข้า ECU").performClick()
        // The first tap opens a confirmation; the last node carrying the same text is its confirm
        // button.
        rule.onAllNodesWithText("อัดเข้า ECU").onLast().performClick()
        rule.waitUntil(20_000) { service.flashResult.value != null }
        // The flash message is used as the failure text, so a failed run shows why.
        assertTrue(service.flashResult.value!!.message, service.flashResult.value!!.success)
        // prepareForWrite patched the checksum into the open BIN itself, and that is what the ECU holds.
        val bin = viewModel.binManager.value!!.binData
        assertTrue(KeihinProtocol.isChecksumValid(bin))
        assertArrayEquals(bin, flash.image(0, bin.size))
        assertEquals(1, flash.count)
    }

    @Test
    fun failedFlashIsRetriedFromTheStoreByTheMainScreensOutcomeDialog() {
        val service = connect()
        flash.stopAfterWrites = 5
        rule.setContent { MainScreen(viewModel, service, Ft232UsbController(context, service::attachFt232, service::disconnect, service::message)) }
        service.flashBin(bin.copyOf(), "keihin", recovery = false, fastWrite = false)
        awaitText("ยังยืนยันผลการอัดไม่ได้")
        assertFalse(service.flashResult.value!!.success)
        // An unfinished flash must leave the ECU counter unchanged.
        assertEquals(0, flash.count)

        flash.stopAfterWrites = null
        rule.onNodeWithText("อัดใหม่ด้วยไฟล์เดิม").performClick()
        awaitText("อัดเสร็จสิ้น")
        // This patches the checksum into the test's own copy, in place, so it matches what the
        // retry wrote.
        KeihinProtocol(bin).prepareForWrite()
        assertArrayEquals(bin, flash.image(0, bin.size))
        // The image has 16 chunks, and skipping the two blank ones leaves 14; the retry writes all
        // 14 again on top of the 5 from the failed run.
        assertEquals(5 + 14, flash.writes)
        assertEquals(1, flash.count)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun flashCountDialogOfTheFaultCodeScreenShowsTheEcuCounter() {
        // The counter is set before connecting, so the number shown must come from the ECU.
        flash.count = 7
        val service = connect()
        rule.setContent { MainScreen(viewModel, service, Ft232UsbController(context, service::attachFt232, service::disconnect, service::message)) }
        rule.onNodeWithText("เครื่องมือ").performClick()
        rule.onNodeWithText("ตรวจโค้ดปัญหา").performClick()
        rule.onNodeWithText("นับจำนวนไฟกะพริบ").performClick()
        rule.onNodeWithText("อ่านจำนวนแฟลช").performClick()
        awaitText("7 ครั้ง")
        assertEquals(7, service.currentVehicleFlashCount())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun faultCodeScreenFromTheToolsListReadsAndClears() {
        val service = connect()
        rule.setContent { MainScreen(viewModel, service, Ft232UsbController(context, service::attachFt232, service::disconnect, service::message)) }
        rule.onNodeWithText("เครื่องมือ").performClick()
        rule.onNodeWithText("ตรวจโค้ดปัญหา").performClick()
        rule.onNodeWithText("อ่านโค้ดปัจจุบัน/สะสม").performClick()
        // The query frame's body is blank, so the ECU gets nothing it can answer.
        awaitText("ECU ไม่ตอบการอ่านโค้ด")
        // The clear command is blank as well, so the ECU never confirms the clear.
        rule.onNodeWithText("เคลียร์โค้ดและสถานะเสีย").performClick()
        rule.onNodeWithText("ยืนยัน เคลียร์โค้ด").performClick()
        awaitText("เคลียร์โค้ดไม่สำเร็จ")
    }

    @Test
    fun meaningsDialogFindsByCodeAndByWord() {
        rule.setContent { DtcMeaningDialog {} }
        rule.onNodeWithText("พบ ${HondaDtcDescriptions.meanings.size} รหัส", substring = true).assertExists()
        // Lower-case "p0171" still finds P0171, so code search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("p0171")
        rule.onNodeWithText("System too lean", substring = true).assertExists()
        rule.onNodeWithText("พบ 1 รหัส", substring = true).assertExists()
        // Replacing the text with a word searches the meanings, and "rich" finds only P0172.
        rule.onNode(hasSetTextAction()).performTextReplacement("rich")
        rule.onNodeWithText("P0172").assertExists()
        rule.onNodeWithText("พบ 1 รหัส", substring = true).assertExists()
    }
}
