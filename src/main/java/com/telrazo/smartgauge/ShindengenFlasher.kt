/*
 * Stateless helpers for writing a Shindengen image: one picks the start offset from a marker
 * check, and two scale timeouts with command length; for example, 100 bytes gives 250 ms to send
 * and 300 ms for the reply.
 */
package com.telrazo.smartgauge

/**
 * Where writing of a Shindengen image begins: 0xA000 when the `A5 A5 A5 A5 00` start marker
 * sits at that offset, otherwise 0x10000.
 */
fun shindengenWriteStartOffset(bin: ByteArray): Int {
    // The size guard keeps copyOfRange in bounds, so images shorter than 0xA005 bytes go straight
    // to 0x10000.
    if (bin.size >= 0xA005 && bin.copyOfRange(0xA000, 0xA005).contentEquals(SH_START0)) {
        return 0xA000
    }
    return 0x10000
}

private val SH_START0 = byteArrayOf(0xA5.toByte(), 0xA5.toByte(), 0xA5.toByte(), 0xA5.toByte(), 0x00)

/**
 * Send timeout for a command: 2 ms per byte plus 50 ms.
 */
fun shindengenCommandTimeoutMs(command: ByteArray): Long = command.size * 2L + 50L

/** Reply timeout: the command timeout, but never less than 300 ms. */
fun shindengenReplyTimeoutMs(command: ByteArray): Long =
    shindengenCommandTimeoutMs(command).coerceAtLeast(300L)
