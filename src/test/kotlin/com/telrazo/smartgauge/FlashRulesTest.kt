/*
 * Unit checks on flash rules. They cover KeihinProtocol's write packets, start and checksum
 * placement by image size, blank-chunk detection and reply classification, along with
 * FlashRecoveryStore persistence and KeihinFastWrite speed negotiation. image() gives repeatable
 * pseudo-random images with an optional tail, and sum() is the 8-bit byte sum that each packet
 * must bring to zero.
 */
package com.telrazo.smartgauge

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4

// Under Robolectric: coroutines' Android exception hook reads android.os.Build, which must load
// in the sandbox, not in the plain JVM that later test classes share.
@RunWith(AndroidJUnit4::class)
class FlashRulesTest {
    /**
     * The size is the seed, so each size gives the same bytes on every run; the tail is copied
     * over the last bytes.
     */
    private fun image(size: Int, tail: ByteArray = ByteArray(0)) =
        Random(size).nextBytes(size).also { tail.copyInto(it, size - tail.size) }

    private fun unsigned(b: Byte) = b.toInt() and 0xFF
    private fun sum(bytes: ByteArray) = bytes.sumOf { unsigned(it) } and 0xFF

    @Test
    fun writePacketCarriesAddressesDataAndChecksums() {
        val bin = image(0x10000)
        val packet = KeihinProtocol(bin).createWritePacket(2, 1, 0x200, 0x8000)
        // 139 bytes: 6 header, 128 data, 2 next-address and 3 check bytes; header byte 0x8B is
        // itself 139.
        assertEquals(139, packet.size)
        // Bytes 4 and 5 are the address in 16-byte units: (0x8000 + chunk 2 × 0x80) shr 4 =
        // 0x0810.
        assertArrayEquals(byteArrayOf(0x7E, 0x8B.toByte(), 0x01, 0x06, 0x08, 0x10), packet.copyOfRange(0, 6))
        assertArrayEquals(bin.copyOfRange(0x100, 0x180), packet.copyOfRange(6, 134))
        // The next chunk's address, 0x8180 shr 4, is 0x0818.
        assertArrayEquals(byteArrayOf(0x08, 0x18), packet.copyOfRange(134, 136))
        val checked = packet.copyOfRange(4, 136)
        assertEquals(KeihinProtocol.checksum8bitKeihinWrite(checked), packet[136])
        assertEquals(KeihinProtocol.checksum8bitHonda(checked), packet[137])
        // The final byte makes all 139 bytes sum to zero modulo 256.
        assertEquals(0, sum(packet))

        // Past the last chunk the next address is 0; a short last chunk is padded with 0xFF.
        val short = image(0x80 * 3 + 0x10)
        val last = KeihinProtocol(short).createWritePacket(3, 1, 4, 0)
        assertArrayEquals(short.copyOfRange(0x180, 0x190), last.copyOfRange(6, 22))
        assertTrue(last.copyOfRange(22, 134).all { it == 0xFF.toByte() })
        assertArrayEquals(byteArrayOf(0, 0), last.copyOfRange(134, 136))
        assertEquals(0, sum(last))
    }

    @Test
    fun prepareForWritePicksStartAndChecksumBySize() {
        val mpc = ByteArray(7) { 0xFF.toByte() }
        val sh = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte())
        // Each size maps to the pair prepareForWrite returns: start, then checksum position. The
        // 0x40000 and 0x100000 images differ only by their mpc or sh tail.
        val cases = listOf(
            image(0xC000) to (0x4000 to 0x7600),
            image(0xE000) to (0 to 0xDFEF),
            image(0x10000) to (0x8000 to 0),
            image(0x18000) to (0x8000 to 0),
            image(0x20000) to (0xE0000 to 0xB000),
            image(0x30000) to (0 to 0),
            image(0x40000, mpc) to (0 to 0x3FFF8),
            image(0x40000) to (0 to 0),
            image(0x80000, mpc) to (0 to 0x7FFF8),
            image(0x100000, sh) to (0 to 0xFFFF8),
            image(0x100000) to (0 to 0x7FFF8),
        )
        for ((bin, expected) in cases) {
            assertEquals("size ${bin.size}", expected, KeihinProtocol(bin).prepareForWrite())
            // Whatever the pair, the image must pass the checksum check afterwards.
            assertTrue("size ${bin.size}", KeihinProtocol.isChecksumValid(bin))
        }
    }

    @Test
    fun blankChunksAreAllFfOrPastTheEnd() {
        // 0x100 bytes make two chunks, and chunk 2 lies past the end, so it counts as blank.
        val bin = ByteArray(0x100) { 0xFF.toByte() }
        val protocol = KeihinProtocol(bin)
        assertTrue(protocol.isBlankChunk(0))
        // One non-FF byte, even the last of a chunk, makes that chunk non-blank.
        bin[0x80 + 0x7F] = 0
        assertFalse(protocol.isBlankChunk(1))
        assertTrue(protocol.isBlankChunk(2))
    }

    @Test
    fun replyChecksForStatusResendAndFinalize() {
        // The helper appends the Honda checksum, so each reply below is well-formed.
        fun frame(vararg b: Int) = b.map(Int::toByte).toByteArray().let { it + KeihinProtocol.checksum8bitHonda(it) }
        val ack = frame(0x0E, 0x05, 0x06, 0x00)
        assertTrue(KeihinProtocol.isWriteAck(ack) && KeihinProtocol.isStatusOk(ack))
        assertFalse(KeihinProtocol.isFinalizeOk(ack) || KeihinProtocol.isResendRequest(ack))
        // A fourth byte of 0x0F marks finalize, and it does not count as a plain status OK.
        val done = frame(0x0E, 0x05, 0x06, 0x0F)
        assertTrue(KeihinProtocol.isFinalizeOk(done) && !KeihinProtocol.isStatusOk(done))
        assertTrue(KeihinProtocol.isResendRequest(frame(0x0E, 0x07, 0x06, 0x01, 0x00, 0x00)))
        assertFalse(KeihinProtocol.isResendRequest(frame(0x0E, 0x07, 0x06, 0x01, 0x01, 0x00)))
        // Without a checksum byte, the three-byte reply passes neither check.
        assertFalse(KeihinProtocol.isStatusOk(byteArrayOf(0x0E, 0x05, 0x06)))
        assertFalse(KeihinProtocol.isFinalizeOk(byteArrayOf(0x0E, 0x05, 0x06)))
    }

    @Test
    fun recoveryStoreRoundTripAndRejectsCorruption() {
        val dir = Files.createTempDirectory("flash").toFile()
        val file = File(dir, "pending")
        val store = FlashRecoveryStore(file)
        // With no file present, load gives null.
        assertNull(store.load())
        val data = image(0x1000)
        store.save(PendingFlash(data, "shindengen", true, byteArrayOf(1, 3, 0xD0.toByte(), 0, 0)))
        val loaded = store.load()!!
        assertArrayEquals(data, loaded.data)
        assertEquals("shindengen" to true, loaded.protocol to loaded.recovery)
        assertArrayEquals(byteArrayOf(1, 3, 0xD0.toByte(), 0, 0), loaded.ecuId)

        store.save(PendingFlash(data, "keihin", false, null))
        // A missing ecuId round-trips as null.
        assertNull(store.load()!!.ecuId)
        // This flips the low bit of the byte 40 from the end; load must then give null rather than
        // corrupted data.
        RandomAccessFile(file, "rw").use { val b = it.apply { seek(file.length() - 40) }.read(); it.seek(file.length() - 40); it.write(b xor 1) }
        assertNull(store.load())

        // An unknown protocol name makes save throw.
        assertTrue(runCatching { store.save(PendingFlash(data, "other", false, null)) }.isFailure)
        store.clear()
        assertFalse(file.exists())
    }

    @Test
    fun fastWriteEligibilityAndAcceptance() {
        assertTrue(KeihinFastWrite.shouldNegotiate(true, false, 65536, "keihin"))
        assertFalse(KeihinFastWrite.shouldNegotiate(true, true, 65536, "keihin"))
        assertFalse(KeihinFastWrite.shouldNegotiate(false, false, 49152, "keihin"))
        // 0x20000 bytes, or the shindengen protocol, are never eligible.
        assertFalse(KeihinFastWrite.eligible(0x20000, "keihin"))
        assertFalse(KeihinFastWrite.eligible(49152, "shindengen"))

        fun reply(vararg b: Int) = b.map(Int::toByte).toByteArray().let { it + KeihinProtocol.checksum8bitHonda(it) }
        val ack = reply(0x0E, 0x05, 0x20, 0x00)
        assertTrue(KeihinFastWrite.transitionAccepted(ack))
        // Zeroing index 4, the checksum, must make the reply refused.
        assertFalse(KeihinFastWrite.transitionAccepted(ack.copyOf().also { it[4] = 0 }))
        // The ack must be found past a leading byte and the echoed command.
        assertArrayEquals(ack, KeihinFastWrite.extractTransitionAck(byteArrayOf(0x55) + KeihinFastWrite.command + ack))
        assertTrue(KeihinFastWrite.probeAccepted(reply(0x0E, 0x05, 0x01, 0x00)))

        // The lambdas record each baud set, give the transition reply, give the probe reply per
        // baud, and do nothing for the last hook.
        fun negotiate(ack: ByteArray?, probes: Map<Int, ByteArray>): Pair<Result<Int>, List<Int>> {
            val bauds = mutableListOf<Int>()
            val speed = runCatching {
                runBlocking { KeihinFastWrite.negotiate({ bauds += it }, { ack }, { probes[it] }, {}) }
            }
            return speed to bauds
        }
        val probe = reply(0x0E, 0x05, 0x01, 0x00)
        // A transition ack alone settles on 62500 without any probe.
        assertEquals(62500, negotiate(ack, emptyMap()).first.getOrThrow())
        assertEquals(62500, negotiate(null, mapOf(62500 to probe)).first.getOrThrow())
        val fallback = negotiate(null, mapOf(10400 to probe))
        assertEquals(10400, fallback.first.getOrThrow())
        // Only 10400 answers its probe, so 62500 is tried first and then 10400.
        assertEquals(listOf(62500, 10400), fallback.second)
        // If no probe answers, negotiate fails instead of picking a speed.
        assertTrue(negotiate(null, emptyMap()).first.isFailure)
    }
}
