/*
 * Presents an FTDI adapter's USB bulk IN endpoint as a blocking InputStream. Each bulk transfer
 * fills usbBuffer, which is split into packet-sized chunks; the stripped chunks become payload,
 * and read serves bytes from position until payload is used up. When a transfer yields nothing, a
 * vendor control request on the port checks whether the device still answers. close only sets a
 * flag that is checked between transfers, so a read blocked in a transfer returns -1 only after
 * that transfer or status request ends.
 */
package com.telrazo.smartgauge

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import java.io.InputStream

internal class FtdiInputStream(
    private val connection: UsbDeviceConnection,
    private val endpoint: UsbEndpoint,
    private val port: Int,
) : InputStream() {
    /**
     * The chunk size for stripping is never below 64, and usbBuffer holds 16 chunks per transfer.
     */
    private val packetSize = endpoint.maxPacketSize.coerceAtLeast(64)
    private val usbBuffer = ByteArray(packetSize * 16)
    private var payload = ByteArray(0)
    private var position = 0
    @Volatile private var closed = false

    override fun read(): Int {
        val one = ByteArray(1)
        val read = read(one, 0, 1)
        return if (read == 1) one[0].toInt() and 0xFF else -1
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset + length <= buffer.size)
        if (length == 0) return 0
        // A transfer that carries only status bytes leaves payload empty, so the loop fetches
        // again instead of returning 0.
        while (position >= payload.size) {
            if (closed) return -1
            val received = connection.bulkTransfer(endpoint, usbBuffer, usbBuffer.size, 1000)
            if (received <= 0) {
                if (closed) return -1
                val status = ByteArray(2)
                // On a timeout or empty transfer, the device must return exactly two status bytes,
                // or the link is treated as lost.
                val statusLength = connection.controlTransfer(0xC0, 5, 0, port, status, status.size, 500)
                if (closed) return -1
                if (statusLength != status.size) throw IOException("สาย FT232 ขาดการตอบสนอง USB")
                continue
            }
            // Each USB packet starts with two FTDI status bytes that are skipped.
            val stripped = ArrayList<Byte>(received)
            var index = 0
            while (index < received) {
                val max = minOf(index + packetSize, received)
                // For example, with received 130 and packetSize 64, the chunks 0..64, 64..128 and
                // 128..130 keep bytes 2..63, 66..127 and nothing, which is 124 bytes.
                val dataStart = (index + 2).coerceAtMost(max)
                for (dataIndex in dataStart until max) stripped += usbBuffer[dataIndex]
                index = max
            }
            payload = stripped.toByteArray()
            position = 0
        }
        // Returns only what is buffered, which can be fewer bytes than length.
        val count = minOf(length, payload.size - position)
        payload.copyInto(buffer, offset, position, position + count)
        position += count
        return count
    }

    override fun close() {
        closed = true
    }
}
