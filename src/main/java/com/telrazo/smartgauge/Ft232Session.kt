/*
 * Wraps an FT232 USB serial adapter as a pair of streams plus the vendor control requests that
 * configure its port. The companion open picks an interface with bulk IN and OUT endpoints, claims
 * it, runs the same setup sequence as resetForEcuSearch and returns a session whose streams use
 * those endpoints. Later configuration goes through control, which throws IOException on a failed
 * transfer, and close releases everything once.
 */
package com.telrazo.smartgauge

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class Ft232Session private constructor(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val portIndex: Int,
    val input: InputStream,
    val output: OutputStream,
    val label: String,
) : Closeable {
    /**
     * Written inside synchronized close and read without the lock by the controller, so Volatile
     * makes the change visible across threads.
     */
    @Volatile
    var isClosed = false
        private set

    var currentBaud = 10_400
        private set

    /**
     * Sends a vendor request with no data stage to this session's port and waits up to 1000 ms; a
     * negative result from controlTransfer becomes an IOException naming the request.
     */
    private fun control(request: Int, value: Int) {
        val result = connection.controlTransfer(
            0x40, // host-to-device vendor request
            request,
            value,
            portIndex,
            null,
            0,
            1000,
        )
        if (result < 0) throw IOException("ตั้งค่า FT232 ไม่สำเร็จ (คำสั่ง $request)")
    }

    fun setBaud(baud: Int) {
        control(3, ftdiBaudValue(baud))
        // Updated only after the transfer succeeds, so a failed setBaud leaves the old value.
        currentBaud = baud
    }

    /**
     * Returns the port to the state open leaves it in, then empties both buffers so stale bytes
     * from an earlier exchange are not read back.
     */
    fun resetForEcuSearch() {
        control(0, 0) // reset the port
        setBaud(10_400)
        control(4, 0x08) // 8 data bits, no parity, 1 stop bit
        control(2, 0) // no hardware or custom flow control
        control(1, 0x0300) // drive DTR and RTS low
        control(9, 2) // 2 ms latency timer
        purge()
    }

    // Purges the receive buffer, then the transmit buffer
    fun purge() {
        control(0, 1)
        control(0, 2)
    }

    /**
     * Clears only the receive buffer and leaves queued outgoing bytes alone.
     */
    fun purgeRx() = control(0, 1)

    /**
     * Holds break for the given time and then waits 130 ms more, so with the default of 70 ms the
     * calling thread blocks for about 200 ms.
     */
    fun sendKLineBreak(milliseconds: Long = 70L) {
        control(4, 0x4008) // 8N1 with break asserted
        try {
            Thread.sleep(milliseconds)
        } finally {
            control(4, 0x08)
        }
        // Idle time after the break is released
        Thread.sleep(130)
    }

    @Synchronized
    override fun close() {
        // The flag is set before any cleanup and under the lock, so a second or concurrent call
        // returns without closing twice.
        if (isClosed) return
        isClosed = true
        // Each close is wrapped so that one failure does not skip releasing the interface and
        // closing the connection.
        runCatching { input.close() }
        runCatching { output.close() }
        runCatching { connection.releaseInterface(usbInterface) }
        connection.close()
    }

    companion object {
        fun open(manager: UsbManager, device: UsbDevice): Ft232Session {
            require(isSupportedFt232(device.vendorId, device.productId)) {
                "อุปกรณ์ USB ไม่ใช่ FT232 ที่รองรับ"
            }
            // Takes the first interface that has both a bulk IN and a bulk OUT endpoint; if none
            // has both, error throws IllegalStateException.
            val usbInterface = (0 until device.interfaceCount)
                .map(device::getInterface)
                .firstOrNull { usb ->
                    val candidates = (0 until usb.endpointCount).map(usb::getEndpoint)
                    candidates.any {
                        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            it.direction == UsbConstants.USB_DIR_IN
                    } && candidates.any {
                        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            it.direction == UsbConstants.USB_DIR_OUT
                    }
                } ?: error("ไม่พบช่องรับส่งข้อมูลของ FT232")
            val connection = manager.openDevice(device) ?: error("เปิด FT232 ไม่สำเร็จ")
            // Any failure from here on releases the interface and closes the connection before
            // rethrowing, so no half-configured connection is returned.
            try {
                check(connection.claimInterface(usbInterface, true)) { "ยึดช่องสื่อสาร FT232 ไม่สำเร็จ" }
                // Requests address the port as interface id plus one, so interface 0 becomes port
                // 1.
                val port = usbInterface.id + 1
                // Repeats resetForEcuSearch without the final purge, through openControl because
                // no session exists yet.
                openControl(connection, 0, 0, port)
                openControl(connection, 3, ftdiBaudValue(10_400), port)
                openControl(connection, 4, 0x08, port)
                openControl(connection, 2, 0, port)
                openControl(connection, 1, 0x0300, port)
                openControl(connection, 9, 2, port)
                val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                // first cannot throw here because the interface was chosen for having both
                // endpoint kinds.
                val inEndpoint = endpoints.first {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        it.direction == UsbConstants.USB_DIR_IN
                }
                val outEndpoint = endpoints.first {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        it.direction == UsbConstants.USB_DIR_OUT
                }
                return Ft232Session(connection, usbInterface, port, FtdiInputStream(connection, inEndpoint, port), FtdiOutputStream(connection, outEndpoint), "FT232 USB ${device.deviceId}")
            } catch (error: Throwable) {
                runCatching { connection.releaseInterface(usbInterface) }
                connection.close()
                throw error
            }
        }

        private fun openControl(connection: UsbDeviceConnection, request: Int, value: Int, index: Int) {
            // Failure throws IllegalStateException through check instead of IOException, and the
            // catch in open still cleans up.
            val result = connection.controlTransfer(0x40, request, value, index, null, 0, 1000)
            check(result >= 0) { "ตั้งค่า FT232 ไม่สำเร็จ (คำสั่ง $request)" }
        }
    }
}
