package com.telrazo.smartgauge

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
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
        val viewModel = MainViewModel()
        val service = BluetoothService(context, viewModel)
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

    /** Live table bytes (after `02 LEN 71 T`) in the PCX layout that parseDirectLive reads. */
    private fun pcxLive(rpm: Int, speed: Int, ect: Int, battery: Float) = ByteArray(17).also {
        it[0] = (rpm shr 8).toByte(); it[1] = rpm.toByte()
        it[3] = 40; it[5] = (ect + 40).toByte(); it[12] = (battery * 10).toInt().toByte(); it[13] = speed.toByte()
        it[16] = 128.toByte()
    }
}
