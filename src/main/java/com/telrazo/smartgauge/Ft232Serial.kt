/*
 * Prepares and reads traffic on a USB serial chip. A baud rate is encoded into a divisor word, and
 * transmit time is estimated from the byte count. Replies are picked out of received bytes that
 * may also contain the echoed request. Every reply extractor looks for frames whose length byte is
 * 5 or 7 and whose bytes sum to zero modulo 256.
 */
package com.telrazo.smartgauge

/** Whether the USB device is a supported FTDI serial chip. */
fun isSupportedFt232(vendorId: Int, productId: Int): Boolean {
    if (vendorId != 0x0403) return false
    return productId in setOf(
        0x6001,
        0x6010,
        0x6011,
        0x6014,
        0x6015,
    )
}

/**
 * Convert desired FTDI UART baud rate to encoded wValue using 3 MHz reference clock.
 */
fun ftdiBaudValue(baud: Int): Int {
    require(baud > 0)
    // hwBaud holds the divisor in eighths, rounded: 9600 baud gives 2500.5, which truncates to
    // 2500, so divisor is 312 and subdiv is 4. The floor of 8 keeps divisor at 1 or more.
    val hwBaud = (3_000_000.0 / baud * 8.0 + 0.5).toInt().coerceAtLeast(8)
    val divisor = hwBaud / 8
    val subdiv = hwBaud and 7
    val divcode = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)[subdiv]
    // The fraction code sits from bit 14 up, above the integer divisor: subdiv 4 maps to 1, so the
    // result is 312 or 16384 = 16696.
    return divisor or (divcode shl 14)
}

/** Milliseconds for [byteCount] bytes (10 bits each) to leave the UART, rounded up, plus 3 ms. */
fun ftdiTransmitDrainMs(byteCount: Int, baud: Int = 10400): Long {
    val bitsTimesThousand = byteCount.coerceAtLeast(0) * 10_000L
    val baudLong = baud.toLong()
    // This is ceiling division in whole milliseconds: 10 bytes at 10400 baud take 9.6 ms, which
    // rounds up to 10, and adding 3 gives 13.
    return (bitsTimesThousand + baudLong - 1) / baudLong + 3
}

/**
 * Reply following the echoed [tx] in [raw]: a checksummed frame, or a bare 0x78, 76 00 or FC 00.
 * Without an echo, the first checksummed frame that is not part of [tx].
 */
fun extractFtdiLongWriteReply(raw: ByteArray, tx: ByteArray): ByteArray? {
    fun indexOf(haystack: ByteArray, needle: ByteArray, fromIndex: Int = 0): Int {
        if (needle.isEmpty()) return fromIndex.coerceIn(0, haystack.size)
        if (needle.size > haystack.size) return -1
        val start = fromIndex.coerceAtLeast(0)
        val last = haystack.size - needle.size
        for (i in start..last) {
            if (needle.indices.all { haystack[i + it] == needle[it] }) return i
        }
        return -1
    }

    if (raw.isEmpty() || tx.isEmpty()) return null
    val txPos = indexOf(raw, tx)
    if (txPos < 0) {
        // No echo: skip frames that merely repeat part of the request.
        var pos = 0
        while (pos + 1 < raw.size) {
            val frame = extractStructuredFrame(raw, pos) ?: return null
            // A frame that also appears inside tx is treated as part of the request, so the scan
            // moves one byte past where that frame was found and tries again.
            if (indexOf(tx, frame) < 0) return frame
            val found = indexOf(raw, frame, pos)
            pos = if (found >= 0) found + 1 else pos + 1
        }
        return null
    }
    // If the echo ends at the last byte, nothing follows it to read.
    if (txPos + tx.size >= raw.size) return null
    return extractAfterTx(raw, txPos + tx.size)
}

private fun extractAfterTx(raw: ByteArray, afterTx: Int): ByteArray? {
    // A checksummed frame anywhere after the echo is preferred over the bare replies, which are
    // checked only at the first byte after the echo.
    extractStructuredFrame(raw, afterTx)?.let { return it }
    val tail = raw.copyOfRange(afterTx, raw.size)
    if (tail.isEmpty()) return null
    // Unframed single- or two-byte replies.
    if (tail[0] == 0x78.toByte()) return byteArrayOf(0x78)
    if (tail.size >= 2) {
        val p = tail.copyOfRange(0, 2)
        if (p.contentEquals(byteArrayOf(0x76, 0x00)) ||
            p.contentEquals(byteArrayOf(0xFC.toByte(), 0x00))
        ) {
            return p
        }
    }
    return null
}

private fun extractStructuredFrame(bytes: ByteArray, start: Int): ByteArray? {
    fun checksumZero(frame: ByteArray): Boolean {
        var sum = 0
        for (b in frame) sum = (sum + (b.toInt() and 0xFF)) and 0xFF
        return sum == 0
    }

    var pos = start.coerceAtLeast(0)
    while (pos + 1 < bytes.size) {
        val prio = bytes[pos].toInt() and 0xFF
        // A candidate must start with a byte from this set, followed by a length byte of 5 or 7
        // that counts the whole frame; otherwise the scan moves on by one byte.
        if (prio !in setOf(0x0C, 0x0E, 0x7C, 0x60)) {
            pos++
            continue
        }
        val len = bytes[pos + 1].toInt() and 0xFF
        if (len !in setOf(5, 7) || pos + len > bytes.size) {
            pos++
            continue
        }
        val frame = bytes.copyOfRange(pos, pos + len)
        // Frames starting with 0x0C or 0x0E are accepted only when their third byte is 0x06, and
        // every frame must checksum to zero.
        val isWriteReply = prio in setOf(0x0C, 0x0E) &&
            frame.size >= 3 && frame[2] == 0x06.toByte()
        if ((prio !in setOf(0x0C, 0x0E) || isWriteReply) && checksumZero(frame)) {
            return frame
        }
        pos++
    }
    return null
}

/** Checksummed 7- or 5-byte reply frame at the end of the FTDI stream. */
fun extractFtdiTrailingWriteReply(raw: ByteArray): ByteArray? {
    // Only the last 7 bytes, then the last 5, are tried, and only the 0x0C or 0x0E kind with 0x06
    // as the third byte is accepted.
    for (len in intArrayOf(7, 5)) {
        if (raw.size < len) continue
        val frame = raw.copyOfRange(raw.size - len, raw.size)
        val prio = frame[0].toInt() and 0xFF
        val hdrLen = frame[1].toInt() and 0xFF
        if (prio in setOf(0x0C, 0x0E) && hdrLen == len &&
            frame[2] == 0x06.toByte() &&
            frame.fold(0) { acc, b -> (acc + (b.toInt() and 0xFF)) and 0xFF } == 0
        ) {
            return frame
        }
    }
    return null
}

/** Length of the longest prefix of [tx] found at any offset in [raw]. */
fun ftdiEchoPrefixLength(raw: ByteArray, tx: ByteArray): Int {
    if (raw.isEmpty() || tx.isEmpty()) return 0
    var best = 0
    for (start in raw.indices) {
        var n = 0
        // Matching stops at the end of raw, so a request echoed only in part at the tail still
        // counts the prefix it matched.
        while (start + n < raw.size && n < tx.size && raw[start + n] == tx[n]) n++
        if (n > best) best = n
        if (best == tx.size) break
    }
    return best
}
