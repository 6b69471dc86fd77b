/*
 * Checks a tuner's BIN against the catalog's stock BIN with KeihinProtocol's checksum rules: the
 * whole image sums to 0 mod 256, with the checksum byte where offsetsFromBinSize puts it. The stock
 * image must pass that rule, or the platform is unknown. A candidate that fails it gets its
 * checksum byte recomputed and is written back fixed.
 */
package com.telrazo.smartgauge

import java.io.File

object ChecksumService {
    data class Result(
        val compatibleFileSize: Boolean,
        val platform: String?,
        val baseAddressUsed: Int?,
        val alreadyCorrect: Boolean,
        val checksumCount: Int,
        val fixes: List<Int>,
    )

    /** A catalog base address of 0 takes the image's own start; another one must equal it. */
    fun verify(stock: File, candidate: File, baseAddress: Int): Result {
        val original = stock.readBytes()
        val tuned = candidate.readBytes()
        if (original.size != tuned.size) return Result(false, null, null, false, 0, emptyList())
        val (start, checksumOffset) = KeihinProtocol.offsetsFromBinSize(tuned)
        val platform = if (KeihinProtocol.isChecksumValid(original)) "Keihin" else null
        val base = if (baseAddress <= 0 || baseAddress == start) start else null
        if (platform == null || base == null) return Result(true, platform, base, false, 0, emptyList())
        if (KeihinProtocol.isChecksumValid(tuned)) return Result(true, platform, base, true, 1, emptyList())
        KeihinProtocol.keihinAutoChecksum(tuned, checksumOffset)
        candidate.writeBytes(tuned)
        return Result(true, platform, base, false, 1, listOf(checksumOffset))
    }
}
