/*
 * Builds Honda diagnostic request frames and interprets replies for reading and clearing trouble
 * codes. queryFrame appends the checksum from KeihinProtocol to the frame body. parsePage reads up
 * to three code entries from a reply that starts with 0x02. clearSucceeded accepts a reply of that
 * framed form whose second data byte is zero. For any other reply, it defers to the raw reply
 * shapes tested in pcSuccessResponse.
 */
package com.telrazo.smartgauge

object HondaDtcProtocol {
    val clearCommand: ByteArray = byteArrayOf()

    fun queryFrame(table: Int, page: Int): ByteArray {
        val body = byteArrayOf()
        return body + KeihinProtocol.checksum8bitHonda(body)
    }

    /**
     * แปลง response เป็นรหัส DTC สูงสุด 3 รายการ
     */
    fun parsePage(response: ByteArray?): List<String>? {
        val frame = response ?: return null
        // A framed reply must start with 0x02 and be at least 6 bytes long. The data excludes the
        // first two bytes and the last byte.
        if (frame.size < 6 || frame[0] != 0x02.toByte()) return null
        val data = frame.copyOfRange(2, frame.size - 1)
        // Entries are byte pairs at data offsets 3, 5 and 7. For example, 8 data bytes yield the
        // pairs at 3 and 5 only. A zero first byte means an empty slot, and repeated codes are
        // listed once.
        return listOf(3, 5, 7).mapNotNull { index ->
            if (index + 1 >= data.size) return@mapNotNull null
            val cValue = data[index].toInt() and 0xFF
            val m = data[index + 1].toInt() and 0xFF
            if (cValue == 0) null else "".format(cValue, m)
        }.distinct()
    }

    fun clearSucceeded(response: ByteArray?): Boolean {
        val frame = response
        if (frame == null || frame.isEmpty()) return false
        // A framed clear reply needs at least 5 bytes. If it is framed, its verdict is final and
        // the raw checks are skipped.
        if (frame.size >= 5 && frame[0] == 0x02.toByte()) {
            val data = frame.copyOfRange(2, frame.size - 1)
            return data.size >= 2 && data[1].toInt() == 0
        }
        return pcSuccessResponse(frame)
    }

    private fun unsignedAt(frame: ByteArray, index: Int): Int = frame[index].toInt() and 0xFF

    /**
     * Checks run in order and the first match wins. For example, any frame of 4 or more bytes
     * whose fourth byte is 0 or 2 counts as success.
     */
    fun pcSuccessResponse(frame: ByteArray): Boolean {
        if (frame.isEmpty()) return false
        if (frame.size == 4 && unsignedAt(frame, 0) == 0 && unsignedAt(frame, 1) == 0 && unsignedAt(frame, 3) == 0x70) return true
        if (frame.contentEquals(byteArrayOf())) return true
        if (frame.contentEquals(byteArrayOf())) return true
        if (frame.contentEquals(byteArrayOf())) return true
        if (frame.size >= 2 && unsignedAt(frame, 1) == 0x05) return true
        if (frame.size >= 3 && unsignedAt(frame, 0) == 0x7C && unsignedAt(frame, frame.lastIndex) == 0x00) return true
        if (frame.size >= 4 && setOf(0, 2).contains(unsignedAt(frame, 3))) return true
        return frame.size == 3 && frame.all { it == 0.toByte() }
    }

}
