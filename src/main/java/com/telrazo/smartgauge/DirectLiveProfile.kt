/*
 * The live-data layouts the direct K-line poll can parse, each with the table query it sends
 * (72 05 71 T chk, the form of KeihinProtocol.CMD_INIT). The tree names one live table, 0x17; the
 * layouts read it. No frame is given for AFR, so it stays empty and is not polled.
 */
package com.telrazo.smartgauge

enum class DirectLiveProfile(val command: ByteArray) {
    PCX(tableQuery(0x17)),
    CRF(tableQuery(0x17)),
    GENERIC(tableQuery(0x17));

    companion object {
        val AFR: ByteArray = byteArrayOf()
    }
}

/** The query for one ECU table, checksummed like every Honda frame. */
internal fun tableQuery(table: Int): ByteArray {
    val body = byteArrayOf(0x72, 0x05, 0x71, table.toByte())
    return body + KeihinProtocol.checksum8bitHonda(body)
}
