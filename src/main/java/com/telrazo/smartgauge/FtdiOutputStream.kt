/*
 * Writes byte ranges to a USB bulk OUT endpoint and repeats transfers until the whole range is
 * sent. close only sets a flag that makes later writes throw.
 */
package com.telrazo.smartgauge

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import java.io.OutputStream

internal class FtdiOutputStream(
    private val connection: UsbDeviceConnection,
    private val endpoint: UsbEndpoint,
) : OutputStream() {
    @Volatile private var closed = false

    override fun write(value: Int) {
        write(byteArrayOf(value.toByte()))
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        if (closed) throw IOException("")
        var written = 0
        while (written < length) {
            // Each pass resends the unsent tail. For example, with length 100, if 64 bytes go
            // first, the next pass sends bytes 64..99.
            val part = buffer.copyOfRange(offset + written, offset + length)
            val sent = connection.bulkTransfer(endpoint, part, part.size, 2_000)
            // A zero or negative result from a timeout or an error aborts the write with no retry.
            if (sent <= 0) throw IOException("ส่งข้อมูลผ่าน FT232 ไม่สำเร็จ")
            written += sent
        }
    }

    override fun close() {
        closed = true
    }
}
