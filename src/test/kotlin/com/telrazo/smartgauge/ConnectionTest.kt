package com.telrazo.smartgauge

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.StandInEcu

@RunWith(AndroidJUnit4::class)
@Config(shadows = [StandInEcu.Ft232Shadow::class, StandInEcu.BluetoothDeviceShadow::class])
class ConnectionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val ecu = StandInEcu()
    private val viewModel = MainViewModel()
    private val service = BluetoothService(context, viewModel)

    @After
    fun closeSession() = service.disconnect()

    @get:Rule(order = 0)
    val registered = TuneFixtures.registerComponentActivity()
    @get:Rule(order = 1)
    val rule = createComposeRule()

    private fun waitFor(ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun ft232AttachConnectsAndReadsTheEcuId() {
        ecu.id = byteArrayOf(0x01, 0x03, 0xD0.toByte(), 0x0D, 0x01)
        ecu.attachUsb(context)
        Ft232UsbController(context, service::attachFt232, service::disconnect, service::message).start()
        waitFor { service.isConnected.value }
        assertTrue(service.connectionName.value.startsWith("FT232 USB"))
        waitFor { viewModel.ecuId.value.isNotEmpty() }
        assertEquals("0103D00D01", viewModel.ecuId.value)
        ecu.tables[0x17] = pcxLive(rpm = 4321, speed = 57, ect = 88, battery = 13.2f)
        waitFor { service.liveSample.value?.rpm == 4321 }
        assertEquals(57, service.liveSample.value!!.speed)
        assertEquals(88, service.liveSample.value!!.ect)
    }

    @Test
    fun recoveryIdIsToldApartAndUnplugDisconnects() {
        ecu.id = byteArrayOf(0x01, 0x03, 0xD0.toByte(), 0x00, 0x00)
        val device = ecu.attachUsb(context)
        val toasts = mutableListOf<String>()
        CoroutineScope(Dispatchers.IO).launch { viewModel.toastEvent.collect { toasts += it } }
        Ft232UsbController(context, service::attachFt232, service::disconnect, service::message).start()
        waitFor { viewModel.ecuId.value.isNotEmpty() }
        assertEquals("0103D00000", viewModel.ecuId.value)
        assertTrue(service.detectRecoveryMode())
        waitFor { toasts.any { "โหมดกู้คืน" in it } }
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor { !service.isConnected.value }
        assertEquals("", service.connectionName.value)
    }

    private fun bluetoothDevice(): BluetoothDevice {
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ecu.attachBluetooth()
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("SmartGauge BT")
        return device
    }

    @Test
    fun bluetoothDeviceTapConnects() {
        val device = bluetoothDevice()
        rule.setContent { DeviceListDialog(BluetoothScanner(context), service) {} }
        rule.onNodeWithText("SCAN").performClick()
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        rule.onNodeWithText("SmartGauge BT").performClick()
        rule.waitUntil(10_000) { service.isConnected.value }
        assertEquals("CLASSIC SmartGauge BT", service.connectionName.value)
        assertEquals("00:11:22:33:44:55", BtClassicParseService.addrFlow.value)
    }

    @Test
    fun firmwareUpdateSendsTheWholeImageAndShowsAnError() {
        val image = ByteArray(700) { (it * 7).toByte() }
        File(firmwareFolder(context), "bridge.bin").writeBytes(image)
        service.connect(bluetoothDevice())
        waitFor { service.isConnected.value }
        var top = 0f
        CoroutineScope(Dispatchers.IO).launch { service.updateProgress.collect { top = maxOf(top, it ?: 0f) } }
        rule.setContent { FirmwareDialog(service) {} }
        rule.onNodeWithText("bridge.bin").performClick()
        rule.waitUntil(15_000) { top == 1f }
        assertTrue(image.contentEquals(ecu.firmware.toByteArray()))
        rule.waitUntil(10_000) { service.updateProgress.value == null }
        ecu.otaError = "flash busy"
        rule.onNodeWithText("bridge.bin").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("ESP Update Error: flash busy")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Live table bytes (after `02 LEN 71 T`) in the PCX layout that parseDirectLive reads. */
    private fun pcxLive(rpm: Int, speed: Int, ect: Int, battery: Float) = ByteArray(17).also {
        it[0] = (rpm shr 8).toByte(); it[1] = rpm.toByte()
        it[3] = 40; it[5] = (ect + 40).toByte(); it[12] = (battery * 10).toInt().toByte(); it[13] = speed.toByte()
        it[16] = 128.toByte()
    }
}
