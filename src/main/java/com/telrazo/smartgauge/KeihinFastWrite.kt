package com.telrazo.smartgauge

object KeihinFastWrite {
    val command: ByteArray = byteArrayOf(0xFF.toByte(), 0x25, 0x00, 0x20, 0x7C, 0x00)
    /**
     * True only for the "keihin" protocol and sizes 49152 or 65536; a null protocol or any other
     * size is ineligible.
     */
    fun eligible(size: Int, confirmedProtocol: String?) = confirmedProtocol == "keihin" &&
        size in setOf(49152, 65536)
    fun shouldNegotiate(requested: Boolean, recovery: Boolean, size: Int, protocol: String?) =
        requested && !recovery && eligible(size, protocol)
    /**
     * Scans raw for the first echo of command followed by five bytes that pass transitionAccepted;
     * a 20-byte raw is tried at offsets 0 to 9.
     */
    fun extractTransitionAck(raw: ByteArray): ByteArray? {
        // Needs room for the six-byte command plus a five-byte reply, so raw shorter than 11 bytes
        // gives null.
        if (raw.size < command.size + 5) return null
        for (i in 0..(raw.size - command.size - 5)) {
            if (command.indices.all { raw[i + it] == command[it] }) {
                val ack = raw.copyOfRange(i + command.size, i + command.size + 5)
                if (transitionAccepted(ack)) return ack
            }
        }
        return null
    }
    /**
     * Checks the length, fixed bytes 0, 1 and 3, and that checksum8bitHonda over all five bytes is
     * zero; probeAccepted checks byte 2 instead of byte 3.
     */
    fun transitionAccepted(reply: ByteArray?) =
        reply?.size == 5 && reply[0] == 0x0E.toByte() && reply[1] == 0x05.toByte() && reply[3] == 0x00.toByte() &&
            KeihinProtocol.checksum8bitHonda(reply) == 0.toByte()
    fun probeAccepted(reply: ByteArray?) =
        reply?.size == 5 && reply[0] == 0x0E.toByte() && reply[1] == 0x05.toByte() && reply[2] == 0x01.toByte() &&
            KeihinProtocol.checksum8bitHonda(reply) == 0.toByte()

    /** Sends the fast-mode request, switches to 62500 and confirms it, falling back to 10400. */
    suspend fun negotiate(
        setBaud: (Int) -> Unit,
        sendRequest: suspend () -> ByteArray?,
        probe: suspend (Int) -> ByteArray?,
        settle: suspend (Long) -> Unit,
    ): Int {
        val ack = sendRequest()
        // The link switches to 62500 before the ack is checked, so both paths continue at that
        // speed.
        setBaud(62500)
        if (transitionAccepted(ack)) {
            settle(20)
            return 62500
        }
        // Without an accepted ack, probes 62500 and then 10400; if neither answers, error throws
        // instead of returning a speed.
        settle(30)
        if (probeAccepted(probe(62500))) return 62500
        setBaud(10400); settle(50)
        if (probeAccepted(probe(10400))) return 10400
        error("ยืนยันความเร็วสายไม่ได้ • หยุดก่อนส่งบล็อกข้อมูล")
    }
}
