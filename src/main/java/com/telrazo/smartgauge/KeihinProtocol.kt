/*
 * Builds and checks the byte traffic used to flash a firmware image held in memory. Fixed command
 * frames and checksum helpers live in the companion object. An instance wraps one image:
 * prepareForWrite patches the image checksum, then createWritePacket slices the image into
 * 128-byte write packets. Replies are parsed by extractResponse, which tries a checksummed frame,
 * then an unchecked length-prefixed frame, then the raw buffer, and the status and success
 * predicates judge the result.
 */
package com.telrazo.smartgauge

import java.nio.ByteBuffer

/**
 * Keeps the caller's array itself, not a copy, so the checksum byte written by prepareForWrite is
 * visible to the caller and to every packet built later.
 */
class KeihinProtocol(private val binData: ByteArray) {

    companion object {
        /**
         * Fixed command frames, public so the caller can send them exactly as they stand.
         */
        val CMD_WAKE       = byteArrayOf(0xFE.toByte(), 0x04.toByte(), 0x72.toByte(), 0x8C.toByte())
        val CMD_INIT       = byteArrayOf(0x72.toByte(), 0x05.toByte(), 0x71.toByte(), 0x00.toByte(), 0x18.toByte())
        val CMD_FLASH_CNT  = byteArrayOf(0x7D.toByte(), 0x06.toByte(), 0x01.toByte(), 0x01.toByte(), 0x03.toByte(), 0x78.toByte())
        val CMD_PRE1       = byteArrayOf(0x7D.toByte(), 0x08.toByte(), 0x01.toByte(), 0x02.toByte(), 0x50.toByte(), 0x47.toByte(), 0x4D.toByte(), 0x94.toByte())
        val CMD_PRE2       = byteArrayOf(0x7D.toByte(), 0x08.toByte(), 0x01.toByte(), 0x03.toByte(), 0x2D.toByte(), 0x46.toByte(), 0x49.toByte(), 0xBB.toByte())
        val CMD_CHECK      = byteArrayOf(0x7E.toByte(), 0x06.toByte(), 0x01.toByte(), 0x01.toByte(), 0x00.toByte(), 0x7A.toByte())
        val CMD_ENTER      = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x02.toByte(), 0x7A.toByte())
        val CMD_CONFIRM    = byteArrayOf(0x7E.toByte(), 0x07.toByte(), 0x01.toByte(), 0x03.toByte(), 0x00.toByte(), 0x00.toByte(), 0x77.toByte())
        val CMD_SEND_KEY   = byteArrayOf(0x7E.toByte(), 0x0B.toByte(), 0x01.toByte(), 0x0B.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x6E.toByte())
        val CMD_SECURITY   = byteArrayOf(0x7E.toByte(), 0x07.toByte(), 0x01.toByte(), 0x0E.toByte(), 0x01.toByte(), 0x90.toByte(), 0xDB.toByte())
        val CMD_ERASE      = byteArrayOf(0x7E.toByte(), 0x06.toByte(), 0x01.toByte(), 0x04.toByte(), 0xFF.toByte(), 0x78.toByte())
        val CMD_START_WR   = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x05.toByte(), 0x77.toByte())
        val CMD_H8C_COMMIT = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x07.toByte(), 0x75.toByte())
        val CMD_POST_08    = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x08.toByte(), 0x74.toByte())
        val CMD_POST_09    = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x09.toByte(), 0x73.toByte())
        val CMD_POST_0A    = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x0A.toByte(), 0x72.toByte())
        val CMD_POST_0C    = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x0C.toByte(), 0x70.toByte())
        val CMD_POST_0D    = byteArrayOf(0x7E.toByte(), 0x05.toByte(), 0x01.toByte(), 0x0D.toByte(), 0x6F.toByte())
        /**
         * Tail signatures that offsetsFromBinSize checks through endsWith to choose a checksum
         * offset for the larger image sizes.
         */
        private val khH8cSig    = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xAA.toByte(), 0xAA.toByte())
        private val khM32rSig   = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte())
        private val khRh850Sig  = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x00, 0x00, 0x00, 0x00)
        private val khMpc560Sig = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
        private val khSH705XSig = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte())

        /**
         * Returns the two's complement of the unsigned byte sum over the range, so range plus
         * result totals 0 mod 256; for bytes 0x01 and 0x02 the sum is 3 and the result is 0xFD.
         */
        fun checksum8bitHonda(data: ByteArray, offset: Int = 0, length: Int = data.size): Byte {
            var sum = 0
            for (i in offset until offset + length) {
                sum += (data[i].toInt() and 0xFF)
            }
            val chk = (-sum) and 0xFF
            return chk.toByte()
        }
        /**
         * Sums every byte as unsigned into a Long, takes (sum - 1) shifted right by 8, subtracts
         * that from 0xFF and keeps the low byte; a sum of 0x300 gives 0x2FF shr 8 = 2, so the
         * result is 0xFD.
         */
        fun checksum8bitKeihinWrite(data: ByteArray): Byte {
            val s = data.sumOf { (it.toInt() and 0xFF).toLong() }
            return (0xFF - ((s - 1L) shr 8)).toByte()
        }

        fun sum8Bit(data: ByteArray, length: Int, startPos: Int = 0): Int {
            // The end is clamped to the array size, so an overlong length only sums up to the last
            // byte; the result is the sum mod 256.
            val end = minOf(startPos + length, data.size)
            var sum = 0
            for (i in startPos until end) sum += (data[i].toInt() and 0xFF)
            return sum and 0xFF
        }

        /**
         * Sets the byte at checksumOffset so the whole image sums to 0 mod 256, which is the test
         * isChecksumValid applies. It adds the bytes before the offset to the bytes after it; an
         * offset outside the array leaves the image unchanged. Example: for bytes 10 00 20 with
         * offset 1, the sum is 0x30 and the byte becomes 0xD0.
         */
        fun keihinAutoChecksum(bin: ByteArray, checksumOffset: Int) {
            if (checksumOffset < 0 || checksumOffset >= bin.size) return
            val sum = if (checksumOffset != 0) {
                sum8Bit(bin, checksumOffset, 0) + sum8Bit(bin, bin.size - (checksumOffset + 1), checksumOffset + 1)
            } else {
                // With offset 0 there is nothing before it, so only the bytes from index 1 to the
                // end are summed.
                sum8Bit(bin, bin.size - 1, 1)
            }
            bin[checksumOffset] = (-sum).toByte()
        }

        /**
         * The running sum is masked every step, so this is true exactly when all bytes total 0 mod
         * 256; an empty array counts as valid.
         */
        fun isChecksumValid(bin: ByteArray): Boolean {
            var sum = 0
            for (b in bin) {
                sum = (sum + (b.toInt() and 0xFF)) and 0xFF
            }
            return sum == 0
        }

        /**
         * Maps the image length to (start address, checksum offset). Cases are tried in order, so
         * the exact smaller sizes match before the len < 0x40000 fallback. A 0xC000-byte image
         * gives start 0x4000 and checksum offset 0x7600. Unmatched sizes give (0, 0), and
         * keihinAutoChecksum still treats offset 0 as the checksum byte.
         */
        fun offsetsFromBinSize(bin: ByteArray): Pair<Int, Int> {
            val len = bin.size
            return when {
                len == 0xC000 -> Pair(0x4000, 0x7600)
                len == 0xE000 -> Pair(0x0000, 0xDFEF)
                len == 0x10000 || len == 0x18000 -> Pair(0x8000, 0x0000)
                len == 0x20000 -> Pair(0xE0000, 0xB000)
                len < 0x40000 -> Pair(0, 0)
                len == 0x40000 && (endsWith(bin, khRh850Sig) ||
                        endsWith(bin, khM32rSig) ||
                        endsWith(bin, khMpc560Sig)) -> Pair(0, 0x3FFF8)
                len == 0x80000 && endsWith(bin, khMpc560Sig) -> Pair(0, 0x7FFF8)
                len == 0x100000 && endsWith(bin, khSH705XSig) -> Pair(0, 0xFFFF8)
                // A 0x100000 image without the tail signature checked above still gets an offset,
                // 0x7FFF8.
                len == 0x100000 -> Pair(0, 0x7FFF8)
                else -> Pair(0, 0)
            }
        }

        /**
         * Compares only the last sig.size bytes; data shorter than the signature never matches.
         */
        private fun endsWith(data: ByteArray, sig: ByteArray): Boolean {
            if (data.size < sig.size) return false
            val start = data.size - sig.size
            for (i in sig.indices) if (data[start + i] != sig[i]) return false
            return true
        }

        /**
         * The status is byte 3 as unsigned; replies under 4 bytes give null, which never equals 0
         * or 0x0F, so both checks below fail for them.
         */
        fun statusByte(r: ByteArray): Int? = if (r.size >= 4) r[3].toInt() and 0xFF else null
        fun isStatusOk(r: ByteArray): Boolean = statusByte(r) == 0
        fun isFinalizeOk(r: ByteArray): Boolean = statusByte(r) == 0x0F
        fun isWriteAck(r: ByteArray): Boolean = r.size >= 2 && (r[1].toInt() and 0xFF) == 0x05
        /**
         * A resend request needs at least 6 bytes, 0x07 in byte 1, and zeros in bytes 4 and 5.
         */
        fun isResendRequest(r: ByteArray): Boolean = r.size >= 6 && (r[1].toInt() and 0xFF) == 0x07 && r[4] == 0x00.toByte() && r[5] == 0x00.toByte()
    }

    /**
     * Bytes of image data per write packet; the addresses in a packet count 16-byte units, so one
     * chunk spans 8 of them.
     */
    val chunkSize = 0x80

    /**
     * Call this before building any packet, so the chunks carry the recomputed checksum byte.
     */
    fun prepareForWrite(): Pair<Int, Int> {
        val (startAddr, csumOff) = offsetsFromBinSize(binData)
        keihinAutoChecksum(binData, csumOff)
        return Pair(startAddr, csumOff)
    }

    fun createWritePacket(chunkIndex: Int, advance: Int, totalChunks: Int, startAddress: Int): ByteArray {
        // Example: startAddress 0x8000, chunkIndex 2, advance 1, totalChunks 10 gives partB 0x800,
        // startStr 0x800 + 8*2 = 0x810, advIdx 3 and advStr 0x818.
        val partB = startAddress / 0x10
        val startStr = (chunkSize / 0x10) * chunkIndex + partB
        val advIdx = advance + chunkIndex
        // Next-block address; 0 once past the last chunk
        val advStr = if (advIdx >= totalChunks) 0 else partB + advIdx * (chunkSize / 0x10)

        // The data offset depends only on chunkIndex, so image byte 0 always goes to the unit at
        // startAddress / 0x10.
        val start = chunkIndex * chunkSize
        val end = minOf(start + chunkSize, binData.size)
        var chunk = binData.copyOfRange(start, end)
        // A short final chunk is padded with 0xFF up to 128 bytes, so every packet has the same
        // length.
        if (chunk.size < chunkSize) chunk += ByteArray(chunkSize - chunk.size) { 0xFF.toByte() }

        // The body holds two fixed bytes, the start address high then low, 128 data bytes, and the
        // next address high then low: 134 bytes in all.
        val bodyBuf = ByteBuffer.allocate(chunkSize + 6)
        bodyBuf.put(0x01.toByte())
        bodyBuf.put(0x06.toByte())
        bodyBuf.put(((startStr shr 8) and 0xFF).toByte())
        bodyBuf.put((startStr and 0xFF).toByte())
        bodyBuf.put(chunk)
        bodyBuf.put(((advStr shr 8) and 0xFF).toByte())
        bodyBuf.put((advStr and 0xFF).toByte())
        val body = bodyBuf.array()
        // Both inner checksums cover the body after its first two bytes, that is, from the start
        // address through the next address.
        val bodyChecks = body.copyOfRange(2, body.size)
        val chk1 = checksum8bitKeihinWrite(bodyChecks)
        val chk2 = checksum8bitHonda(bodyChecks)

        // The length byte counts the whole packet: 2 header bytes, 134 body bytes and 3 checksums
        // make 139 (0x8B).
        val header = byteArrayOf(0x7E.toByte(), (body.size + 5).toByte())
        val frame = header + body
        // The final checksum covers the header, body and both inner checksums, so the complete
        // packet sums to 0 mod 256.
        val chk3 = checksum8bitHonda(frame + byteArrayOf(chk1, chk2))

        val out = ByteBuffer.allocate(frame.size + 3)
        out.put(frame)
        out.put(chk1)
        out.put(chk2)
        out.put(chk3)
        return out.array()
    }

    /**
     * Blank means every byte is 0xFF; an index at or past the image end yields an empty range and
     * also counts as blank.
     */
    fun isBlankChunk(chunkIndex: Int): Boolean {
        val start = chunkIndex * chunkSize
        val end = minOf(start + chunkSize, binData.size)
        for (i in start until end) if (binData[i] != 0xFF.toByte()) return false
        return true
    }

    /**
     * Validates whether response bytes represent a success or valid ack.
     */
    fun isSuccessResponse(r: ByteArray): Boolean {
        // The patterns are tried in order and the first match wins; any reply of 4 or more bytes
        // whose byte 3 is 0x00 or 0x02 is accepted by the last check.
        if (r.isEmpty()) return false
        if (r.size == 4 && r[0] == 0.toByte() && r[1] == 0.toByte() &&
            (r[3] == 0x70.toByte() || r[3] == 0x66.toByte())) return true
        if (r.size == 2 && r[0] == 0x76.toByte()) return true
        if (r.size == 1 && r[0] == 0x78.toByte()) return true
        if (r.size == 2 && (r[0] == 0xFC.toByte() || r[0] == 0x60.toByte())) return true
        // Accepts a reply whose byte 1 equals its own total length.
        if (r.size >= 2 && r[1].toInt() == r.size) return true
        if (r.size >= 3 && r[0] == 0x7C.toByte() && r.last() == 0x00.toByte()) return true
        if (r.size == 3 && r[0] == 0.toByte() && r[1] == 0.toByte() && r[2] == 0.toByte()) return true
        if (r.size >= 4 && (r[3] == 0x00.toByte() || r[3] == 0x02.toByte())) return true
        return false
    }

    /**
     * Find a Honda-style frame with checksum validation.
     */
    fun extractValidFrame(buffer: ByteArray, matches: (ByteArray) -> Boolean = { true }): ByteArray? {
        // Scans each offset in turn. For a length-prefixed lead byte, the byte after it is the
        // frame length, and the frame must pass the checksum and the matches predicate. Some lead
        // bytes are returned as fixed 1- or 2-byte replies without a checksum. The first
        // acceptable frame wins.
        val n = buffer.size
        for (i in 0 until n) {
            val b = buffer[i].toInt() and 0xFF
            when {
                b in listOf(0x7E, 0x0D, 0x7B, 0x0B, 0x7C, 0x0C, 0x02, 0x0E) -> {
                    // A lead byte in the last position, or a frame length running past the buffer
                    // end, stops the whole scan with null instead of trying later offsets.
                    if (i + 2 > n) return null
                    val total = (buffer[i + 1].toInt() and 0xFF)
                    if (total < 2) continue
                    if (i + total > n) return null
                    val frame = buffer.copyOfRange(i, i + total)
                    if (isValidHondaFrame(frame) && matches(frame)) return frame
                }
                b == 0xFC && i + 2 <= n -> {
                    val frame = buffer.copyOfRange(i, i + 2)
                    if (matches(frame)) return frame
                }
                b == 0x60 && i + 2 <= n -> {
                    val frame = buffer.copyOfRange(i, i + 2)
                    if (matches(frame)) return frame
                }
                b == 0x78 && i + 1 <= n -> {
                    val frame = buffer.copyOfRange(i, i + 1)
                    if (matches(frame)) return frame
                }
                b == 0x76 && i + 2 <= n -> {
                    val frame = buffer.copyOfRange(i, i + 2)
                    if (matches(frame)) return frame
                }
            }
        }
        return null
    }

    /**
     * Valid when the last byte equals checksum8bitHonda over all the bytes before it, so the whole
     * frame sums to 0 mod 256; frames under 3 bytes are rejected.
     */
    private fun isValidHondaFrame(frame: ByteArray): Boolean {
        if (frame.size < 3) return false
        val expected = checksum8bitHonda(frame, 0, frame.size - 1)
        return expected == frame.last()
    }

    /**
     * Extract a length-prefixed Honda response (no checksum validation).
     */
    fun extractFrameNoChecksum(buffer: ByteArray): ByteArray? {
        // Unlike extractValidFrame, a frame that overruns the buffer does not end the scan; later
        // offsets are still tried, and only 0x0B and 0x7B start a frame.
        val n = buffer.size
        for (i in 0 until n) {
            val b = buffer[i].toInt() and 0xFF
            if ((b == 0x0B || b == 0x7B) && i + 2 <= n) {
                val total = (buffer[i + 1].toInt() and 0xFF)
                if (total >= 3 && i + total <= n) {
                    return buffer.copyOfRange(i, i + total)
                }
            }
        }
        return null
    }

    /**
     * Check if raw buffer looks like a plausible adapter response.
     */
    fun isPlausibleRawResponse(buffer: ByteArray): Boolean {
        // Only the first byte is checked; the rest of the buffer is not examined.
        if (buffer.isEmpty()) return false
        val firstByte = buffer[0].toInt() and 0xFF
        val validFirstBytes = setOf(0x60, 0x7C, 0xFC, 0x78, 0x00, 0x76, 0x0D, 0x7B, 0x02, 0x0B, 0x0C)
        return firstByte in validFirstBytes
    }

    /**
     * Try multiple layers to extract a valid response from buffer.
     */
    fun extractResponse(buffer: ByteArray): ByteArray? {
        // If no frame is found at any layer but the first byte is plausible, the whole buffer is
        // returned unchanged.
        extractValidFrame(buffer)?.let { return it }
        extractFrameNoChecksum(buffer)?.let { return it }
        if (isPlausibleRawResponse(buffer)) return buffer
        return null
    }
}
