package com.telrazo.smartgauge

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInEcu

/** The connection's jobs through the main screen, as MainActivity joins it, with the stand-in ECU attached. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [StandInEcu.Ft232Shadow::class, StandInEcu.BluetoothDeviceShadow::class])
class ConnectionScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so ComponentActivity is registered before
     * that rule launches it.
     */
    @get:Rule(order = 0)
    val registered = TuneFixtures.registerComponentActivity()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = MainViewModel()
    private val service = BluetoothService(context, viewModel)
    /**
     * The controller only reports through the service's own callbacks, so a USB attach or detach
     * changes the same isConnected and connectionName that the tests read.
     */
    private val ft232 = Ft232UsbController(context, service::attachFt232, service::disconnect, service::message)
    private val ecu = StandInEcu()

    @After
    fun closeSession() = service.disconnect()

    private fun show() = rule.setContent { AndroidbtappTheme { MainScreen(viewModel, service, ft232) } }
    /**
     * This counts the matches rather than asserting one node, so the waits poll harmlessly while
     * nothing has been drawn yet.
     */
    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun awaitText(text: String, ms: Long = 10_000) = rule.waitUntil(ms) { count(hasText(text, substring = true)) > 0 }
    private fun click(text: String) = rule.onNode(hasText(text)).performClick()

    /** Live table bytes (after `02 LEN 71 T`) in the PCX layout that parseDirectLive reads. */
    private fun pcxLive(rpm: Int, speed: Int, ect: Int, battery: Float) = ByteArray(17).also {
        // RPM is split big-endian over bytes 0 and 1; 4321 becomes 0x10 and 0xE1.
        it[0] = (rpm shr 8).toByte(); it[1] = rpm.toByte()
        // Coolant is stored with a +40 offset, and battery in tenths, so 13.2 V becomes 132.
        it[3] = 40; it[5] = (ect + 40).toByte(); it[12] = (battery * 10).toInt().toByte(); it[13] = speed.toByte()
        it[16] = 128.toByte()
    }

    private fun attachFt232(): UsbDevice {
        val device = ecu.attachUsb(context)
        ft232.start()
        // The helper returns only once the service reports a connection, so callers can act on the
        // session at once.
        rule.waitUntil(10_000) { service.isConnected.value }
        return device
    }

    @Test
    fun ft232AttachConnectsAndUnplugDisconnects() {
        show()
        val device = attachFt232()
        assertTrue(service.connectionName.value.startsWith("FT232 USB"))
        awaitText("FT232 USB")
        // The device is removed from the UsbManager shadow before the detach broadcast, so nothing
        // still lists it once the broadcast arrives.
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Idling the main looper on each poll lets the detach broadcast reach its receiver.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !service.isConnected.value }
        assertEquals("", service.connectionName.value)
    }

    @Test
    fun bluetoothDeviceTapConnectsAgainAfterADisconnect() {
        // Scanning and connecting need these runtime permissions, so they are granted before any
        // tap.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ecu.attachBluetooth()
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("SmartGauge BT")
        show()
        click("เชื่อมต่อ")
        click("SCAN")
        // The ACTION_FOUND broadcast acts as the scan result that puts the device into the list.
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        click("SmartGauge BT")
        rule.waitUntil(10_000) { service.isConnected.value }
        assertEquals("CLASSIC SmartGauge BT", service.connectionName.value)
        awaitText("CLASSIC SmartGauge BT")
        // After a disconnect, tapping the same listed device again must open a new session.
        service.disconnect()
        click("เชื่อมต่อ")
        click("SmartGauge BT")
        rule.waitUntil(10_000) { service.isConnected.value }
    }

    @Test
    fun liveValuesShowOnTheGaugeAndGrid() {
        ecu.id = byteArrayOf(0x01, 0x03, 0xD0.toByte(), 0x0D, 0x01)
        // Table 0x17 is the one the PCX live query reads, according to the reply used in
        // ConnectionRulesTest.
        ecu.tables[0x17] = pcxLive(rpm = 4321, speed = 57, ect = 88, battery = 13.2f)
        show()
        attachFt232()
        // The gauge exposes RPM through its content description, not as text.
        rule.waitUntil(10_000) { count(hasContentDescription("4321", substring = true)) > 0 }
        click("ค่าจริง")
        awaitText("4321")
        awaitText("13.2")
    }

    @Test
    fun readEcuIdFromTheVehicleTabAndTellARecoveryIdApart() {
        val toasts = mutableListOf<String>()
        // The collector starts before anything can emit, so the recovery toast is caught.
        CoroutineScope(Dispatchers.IO).launch { viewModel.toastEvent.collect { toasts += it } }
        ecu.id = byteArrayOf(0x01, 0x03, 0xD0.toByte(), 0x0D, 0x01)
        show()
        click("รุ่นรถ")
        attachFt232()
        awaitText("เชื่อมสายแล้ว")
        rule.waitUntil(10_000) { viewModel.ecuId.value == "0103D00D01" }
        ecu.id = byteArrayOf(0x01, 0x03, 0xD0.toByte(), 0x00, 0x00)
        click("ตรวจ ID ECU")
        rule.waitUntil(10_000) { viewModel.ecuId.value == "0103D00000" }
        assertTrue(service.detectRecoveryMode())
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); toasts.any { "โหมดกู้คืน" in it } }
        // A disconnect forgets the id, so the next bike is not taken for this one.
        service.disconnect()
        assertEquals("", viewModel.ecuId.value)
        assertFalse(service.detectRecoveryMode())
    }

    @Test
    fun firmwareUpdateSendsTheImageAndShowsAnError() {
        val image = ByteArray(700) { (it * 7).toByte() }
        File(firmwareFolder(context), "bridge.bin").writeBytes(image)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ecu.attachBluetooth()
        show()
        service.connect(context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:66"))
        rule.waitUntil(10_000) { service.isConnected.value }
        var top = 0f
        // The maximum is kept because updateProgress falls back to null after a transfer, which
        // would hide the 1f peak.
        CoroutineScope(Dispatchers.IO).launch { service.updateProgress.collect { top = maxOf(top, it ?: 0f) } }
        rule.onNode(hasContentDescription("เมนู")).performClick()
        click("อัปเดต ESP32")
        click("bridge.bin")
        rule.waitUntil(15_000) { top == 1f }
        assertTrue(image.contentEquals(ecu.firmware.toByteArray()))
        // Progress must be idle again before the second attempt, or the error run could overlap
        // the first.
        rule.waitUntil(10_000) { service.updateProgress.value == null }
        ecu.otaError = "flash busy"
        click("bridge.bin")
        awaitText("ESP Update Error: flash busy")
    }
}
