/*
 * A single stateless predicate that rejects null replies before indexing, so callers can pass a
 * missing response directly.
 */
package com.telrazo.smartgauge

///  Recognize the ECU's "anonymous" reply: at least 6 bytes, starting with `60 06 60 00 00 00`.
///  Only the first six bytes are compared; anything after them is ignored.
fun isAnonymousRecoveryReply(response: ByteArray?): Boolean {
    if (response == null || response.size < 6) return false
    val head = response.copyOfRange(0, 6)
    return head.contentEquals(byteArrayOf(0x60, 0x06, 0x60, 0x00, 0x00, 0x00))
}
