/*
 * Removes the echo of the transmitted bytes from a received buffer by cutting out their first
 * exact occurrence. If there is no match and lengthEcho is set, it drops the first tx.size bytes
 * instead, or returns null when the buffer is shorter.
 */
package com.telrazo.smartgauge

fun stripKLineEcho(buffer: ByteArray, tx: ByteArray?, lengthEcho: Boolean): ByteArray? {
    val transmitted = tx ?: return buffer
    if (transmitted.isEmpty()) return buffer
    if (buffer.size >= transmitted.size) {
        for (start in 0..(buffer.size - transmitted.size)) {
            if (transmitted.indices.all { buffer[start + it] == transmitted[it] }) {
                return buffer.copyOfRange(0, start) + buffer.copyOfRange(start + transmitted.size, buffer.size)
            }
        }
    }
    return if (lengthEcho) {
        if (buffer.size >= transmitted.size) buffer.copyOfRange(transmitted.size, buffer.size) else null
    } else {
        buffer
    }
}
