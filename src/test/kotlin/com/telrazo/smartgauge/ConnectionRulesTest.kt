/*
 * Pins the byte-level rules of the ECU link by calling them directly on hand-built bytes.
 * BluetoothService.listenForData must split one stream into JSON adapter lines and raw ECU chunks.
 * K-line replies have their echo stripped, and they are matched to their request and checksum
 * before they are accepted. ECU ids are picked out of replies, live frames must answer their table
 * and hold plausible values, a paired Bluetooth device is chosen automatically, and the FTDI baud
 * divisor and drain time are computed. StandInEcu.reply builds the reply frames.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StandInEcu

@RunWith(AndroidJUnit4::class)
class ConnectionRulesTest {
    /**
     * Each Int is cut to its low byte, so 0xFC becomes the signed Byte -4.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * An empty image is enough here; the instance is only used to run extractValidFrame.
     */
    private val frames = KeihinProtocol(ByteArray(0))

    @Test
    fun readerSplitsAdapterLinesFromRawEcuBytes() = runBlocking {
        val service = BluetoothService(ApplicationProvider.getApplicationContext<Context>(), MainViewModel())
        // The stream holds two raw bytes, a newline-ended JSON line and two more raw bytes; they
        // must come out as one JSON object plus two separate raw chunks, in order.
        val stream = bytes(0x02, 0x05) + "{\"action\":\"ota\",\"event\":\"ready\",\"ok\":true}\n".toByteArray() + bytes(0x71, 0x00)
        service.listenForData(ByteArrayInputStream(stream))
        assertEquals("ready", service.responseChannel.tryReceive().getOrThrow().getString("event"))
        assertArrayEquals(bytes(0x02, 0x05), service.rawResponseChannel.tryReceive().getOrThrow())
        assertArrayEquals(bytes(0x71, 0x00), service.rawResponseChannel.tryReceive().getOrThrow())
    }

    @Test
    fun framesAreChecksummedAndMatchedToTheirRequest() {
        assertArrayEquals(KeihinProtocol.CMD_INIT, tableQuery(0))
        val query = DirectLiveProfile.GENERIC.command
        val reply = StandInEcu.reply(0x02, bytes(0x71, 0x17, 0x10))
        // The echo of the request is cut out; with no echo seen, the length echo drops as many bytes.
        assertArrayEquals(reply, stripKLineEcho(query + reply, query, lengthEcho = false))
        assertArrayEquals(reply, stripKLineEcho(bytes(0, 0, 0, 0, 0) + reply, query, lengthEcho = true))
        // A lone 0x72 is too short to leave any reply once the length echo is dropped, so the
        // result is null.
        assertNull(stripKLineEcho(bytes(0x72), query, lengthEcho = true))
        assertArrayEquals(reply, frames.extractValidFrame(reply) { rawResponseMatchesRequest(query, it) })
        // This reply answers table 0x11, where the accepted one answered 0x17, so it does not
        // match the generic query.
        val otherTable = StandInEcu.reply(0x02, bytes(0x71, 0x11, 0x10))
        assertNull(frames.extractValidFrame(otherTable) { rawResponseMatchesRequest(query, it) })
        // Index 4 is the last body byte (0x10); changing it to 0x11 breaks the frame checksum.
        val corrupted = reply.copyOf().also { it[4] = 0x11 }
        assertNull(frames.extractValidFrame(corrupted) { rawResponseMatchesRequest(query, it) })
        // The FC 00 marker is deferred only after the wake command, not after a live query.
        assertTrue(shouldDeferShortConnectMarker(KeihinProtocol.CMD_WAKE, bytes(0xFC, 0x00)))
        assertFalse(shouldDeferShortConnectMarker(query, bytes(0xFC, 0x00)))
    }

    @Test
    fun ecuIdsAreFoundKnownShindengenOrRecovery() {
        val known = bytes(0x01, 0x03, 0xD0, 0x0D, 0x01)
        assertArrayEquals(known, EcmIdLookup.extractKnownWorkerId(StandInEcu.reply(0x02, bytes(0x71, 0x00) + known)))
        // The 01 7F 7F 0D 01 id is in no table, so the known-id lookup gives null.
        assertNull(EcmIdLookup.extractKnownWorkerId(bytes(0x02, 0x09, 0x71, 0x00, 0x01, 0x7F, 0x7F, 0x0D, 0x01)))
        // An id of the 01 xx yy 0D nn layout counts for Shindengen even when no table lists it.
        assertArrayEquals(bytes(0x01, 0x7F, 0x7F, 0x0D, 0x01),
            EcmIdLookup.extractShindengenWorkerId(bytes(0x02, 0x0A, 0x71, 0x00, 0x01, 0x7F, 0x7F, 0x0D, 0x01, 0x00)))
        // The recovery form ends in 00 00; canonicalRecoveryHex maps it to the known id with 0D 01
        // in those two places.
        val recovery = bytes(0x01, 0x03, 0xD0, 0x00, 0x00)
        assertArrayEquals(recovery, EcmIdLookup.extractKnownWorkerId(StandInEcu.reply(0x02, bytes(0x71, 0x00) + recovery)))
        assertEquals("0103D00D01", EcmIdLookup.canonicalRecoveryHex(recovery))
        // A recovery-shaped id with no known counterpart gives null.
        assertNull(EcmIdLookup.canonicalRecoveryHex(bytes(0x01, 0x01, 0xE4, 0x00, 0x00)))
        assertFalse(EcmIdLookup.isRecoveryId(bytes(0x01, 0x7F, 0x7F, 0x00, 0x00)))
    }

    @Test
    fun liveFramesMustAnswerTheirTableAndBePlausible() {
        // Byte 0 = 0x10 with byte 1 = 0 makes 0x1000 = 4096 rpm in the PCX layout, and byte 12 =
        // 130 is 13.0 V in tenths.
        val live = ByteArray(17).also { it[0] = 0x10; it[5] = 120; it[12] = 130.toByte(); it[16] = 128.toByte() }
        val frame = StandInEcu.reply(0x02, bytes(0x71, 0x17) + live)
        assertTrue(isValidLiveFrame(DirectLiveProfile.PCX, frame))
        assertEquals(4096, parseDirectLive(DirectLiveProfile.PCX, frame)?.rpm)
        // A battery of 0.5 V is no reading.
        val flat = StandInEcu.reply(0x02, bytes(0x71, 0x17) + live.copyOf().also { it[12] = 5 })
        assertNull(parseDirectLive(DirectLiveProfile.PCX, flat))
        assertFalse(directLiveResponseMatches(DirectLiveProfile.PCX.command, StandInEcu.reply(0x02, bytes(0x71, 0x11) + live)))
        assertTrue(directLiveResponseMatches(KeihinProtocol.CMD_CHECK, bytes(0x0E, 0x05)))
        // Cutting the frame to 18 bytes must fail the validity check.
        assertFalse(isValidLiveFrame(DirectLiveProfile.PCX, frame.copyOf(18)))
        // The generic layout counts RPM in quarters: 0x3E80 is 4000 rpm.
        val generic = StandInEcu.reply(0x02, bytes(0x71, 0x17) + live.copyOf().also { it[0] = 0x3E; it[1] = 0x80.toByte(); it[10] = 130.toByte() })
        assertEquals(4000, parseDirectLive(DirectLiveProfile.GENERIC, generic)?.rpm)
    }

    @Test
    fun autoBluetoothPrefersTheRememberedAddressThenOurNames() {
        // The remembered address is matched ignoring case ("cc:00" picks CC:00); with none or an
        // unknown one, the ESP32-K device wins; a Headset alone gives nothing.
        val paired = listOf(PairedBluetooth("Headset", "AA:00"), PairedBluetooth("ESP32-K", "BB:00"), PairedBluetooth("Car", "CC:00"))
        assertEquals("CC:00", selectAutoBluetooth("cc:00", paired)?.address)
        assertEquals("BB:00", selectAutoBluetooth(null, paired)?.address)
        assertEquals("BB:00", selectAutoBluetooth("DD:00", paired)?.address)
        assertNull(selectAutoBluetooth(null, paired.take(1)))
    }

    @Test
    fun ftdiBaudAndDrainTimes() {
        // FT232 divisors come from 3 MHz / baud: 9600 gives 312.5, and 312 plus the half-step code
        // 1 shl 14 (16384) is 16696.
        assertEquals(16696, ftdiBaudValue(9600))
        assertEquals(288 or (1 shl 14), ftdiBaudValue(10400))
        assertEquals(13L, ftdiTransmitDrainMs(10))
        // 0x0403:0x6001 is accepted, while the same vendor with product 0x1234 is refused.
        assertTrue(isSupportedFt232(0x0403, 0x6001))
        assertFalse(isSupportedFt232(0x0403, 0x1234))
    }
}
