/*
 * Checks ChecksumService.verify against the stock image read from the asset catalog. A copy with
 * one byte changed is expected to get its checksum patched on disk while the changed byte
 * survives, and a second call on the patched file reports it already correct. Refusals are checked
 * too: a shorter candidate is flagged as an incompatible size, base 0x4000 gives no base, and a
 * stock image with a broken checksum of its own gives no platform and leaves the candidate's bytes
 * untouched.
 */
package com.telrazo.smartgauge

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ChecksumServiceTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val stockBytes = File("src/main/assets/vehicle_catalog/K2F-N01.bin").readBytes()

    private fun file(name: String, bytes: ByteArray) = temp.newFile(name).apply { writeBytes(bytes) }

    @Test
    fun candidateIsFixedOrTakenAsItIs() {
        val stock = file("stock.bin", stockBytes)
        // Bumping one byte at 0x1100 breaks the checksum, so verify must write a fix while keeping
        // that byte, as the last assertion checks.
        val tuned = stockBytes.copyOf().also { it[0x1100] = (it[0x1100] + 1).toByte() }
        val candidate = file("tuned.bin", tuned)
        // Asked with base 0, verify is expected to report 0x8000 as the base it used.
        val fixed = ChecksumService.verify(stock, candidate, 0)
        assertEquals(listOf(0), fixed.fixes)
        assertEquals("Keihin", fixed.platform)
        assertEquals(0x8000, fixed.baseAddressUsed)
        assertFalse(fixed.alreadyCorrect)
        assertTrue(KeihinProtocol.isChecksumValid(candidate.readBytes()))
        assertEquals(tuned[0x1100], candidate.readBytes()[0x1100])

        // The second call passes 0x8000 explicitly, on the file the first call already patched.
        val again = ChecksumService.verify(stock, candidate, 0x8000)
        assertTrue(again.alreadyCorrect)
        assertTrue(again.fixes.isEmpty())
    }

    @Test
    fun mismatchesAreRefused() {
        val stock = file("stock.bin", stockBytes)
        assertFalse(ChecksumService.verify(stock, file("short.bin", stockBytes.copyOf(0xC000)), 0).compatibleFileSize)
        assertNull(ChecksumService.verify(stock, file("same.bin", stockBytes), 0x4000).baseAddressUsed)

        val broken = file("broken.bin", stockBytes.copyOf().also { it[5] = (it[5] + 1).toByte() })
        val candidate = file("candidate.bin", broken.readBytes())
        val unknown = ChecksumService.verify(broken, candidate, 0)
        assertNull(unknown.platform)
        assertTrue(unknown.fixes.isEmpty())
        assertTrue(candidate.readBytes().contentEquals(broken.readBytes()))
    }
}
