/*
 * Stand-in for the device at the end of the connection: a motorcycle ECU on its K-line, reached
 * through an FT232 USB cable or an ESP32 Bluetooth bridge. It is not the real hardware, only what
 * lets the app's connection code run under Robolectric, and it answers by rules from what it
 * receives, with no canned answers:
 * - K-line: every byte sent comes back as echo. A checksummed table query `72 05 71 T chk` gets
 *   `02 LEN 71 T data chk` with the bytes the tests put in `tables` (table 0 holds the ECU id).
 *   Other frames go through `rules` and otherwise get no answer.
 *   Bytes of an unfinished frame are dropped after 100 ms of silence. The flash frames are
 *   answered by StandInEcuFlash, one of the rules.
 * - Bridge lines (`action=...`): the OTA steps, answered with JSON lines; the image is kept in
 *   `firmware`. `otaError` makes the bridge refuse the start with that message.
 * Attach it with `attachUsb` (Robolectric's UsbManager shadow plus the FT232 shadow below, which
 * frames IN data in 64-byte packets with the FTDI two status bytes and answers control transfers)
 * or through `StandInEcu.BluetoothDeviceShadow` (Robolectric's Bluetooth socket pipes).
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

class StandInEcu {
    /** ECU tables by number, data bytes only. */
    val tables = ConcurrentHashMap<Int, ByteArray>()
    /** Extra answers: the first rule that returns non-null answers the frame. */
    val rules = CopyOnWriteArrayList<(ByteArray) -> ByteArray?>()
    /** Every complete K-line frame received, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()
    /** The last FTDI baud divisor word the cable was set to. */
    @Volatile var baudValue = 0

    val firmware = ByteArrayOutputStream()
    @Volatile var otaSize = -1
    @Volatile var otaError: String? = null

    var id: ByteArray
        get() = tables[0] ?: ByteArray(0)
        set(value) { tables[0] = value }

    private val pending = ByteArrayOutputStream()
    private var lastByteAt = 0L

    /**
     * Bytes on the K-line from the tester: the echo, then the answers to each complete frame. An
     * unfinished frame is dropped after 100 ms without bytes, as an ECU's inter-byte timeout does.
     */
    @Synchronized
    fun kLine(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(bytes)
        if (System.currentTimeMillis() - lastByteAt > 100) pending.reset()
        lastByteAt = System.currentTimeMillis()
        pending.write(bytes)
        var buffer = pending.toByteArray()
        while (buffer.size >= 2) {
            val length = buffer[1].toInt() and 0xFF
            if (length < 3) { buffer = buffer.copyOfRange(1, buffer.size); continue }
            if (buffer.size < length) break
            val frame = buffer.copyOfRange(0, length)
            if (frame.sumOf { it.toInt() and 0xFF } and 0xFF != 0) { buffer = buffer.copyOfRange(1, buffer.size); continue }
            received += frame
            answer(frame)?.let(out::write)
            buffer = buffer.copyOfRange(length, buffer.size)
        }
        pending.reset()
        pending.write(buffer)
        return out.toByteArray()
    }

    private fun answer(frame: ByteArray): ByteArray? {
        rules.firstNotNullOfOrNull { it(frame) }?.let { return it }
        if (frame.size == 5 && frame[0] == 0x72.toByte() && frame[2] == 0x71.toByte()) {
            val table = frame[3].toInt() and 0xFF
            return reply(0x02, byteArrayOf(0x71, frame[3]) + (tables[table] ?: ByteArray(0)))
        }
        return null
    }

    /** A bridge command line; returns the JSON line it answers, or null. */
    @Synchronized
    fun line(text: String): String? {
        val fields = text.split(',').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        fun ota(event: String, ok: Boolean = true, extra: String = "") =
            """{"action":"ota","event":"$event","ok":$ok$extra}"""
        return when (fields["action"]) {
            "start_ota" -> otaError?.let { ota("error", false, ""","message":"$it"""") } ?: run {
                firmware.reset()
                otaSize = fields["size"]?.toIntOrNull() ?: -1
                ota("ready")
            }
            "ota_chunk" -> {
                firmware.write(Base64.getDecoder().decode(fields["data"] ?: ""))
                ota("progress", extra = ""","seq":${fields["seq"]}""")
            }
            "finish_ota" -> if (firmware.size() == otaSize) ota("complete") else ota("error", false, ""","message":"size mismatch"""")
            "abort_ota" -> { otaSize = -1; null }
            else -> null
        }
    }

    /** Feeds what the tester sends (bridge lines and K-line bytes, mixed) and returns the answers. */
    private val bridgeLine = ByteArrayOutputStream()
    @Synchronized
    fun fromTester(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val text = String(bytes, Charsets.ISO_8859_1)
        var start = 0
        while (start < bytes.size) {
            if (bridgeLine.size() == 0 && !text.startsWith("action=", start)) {
                val end = text.indexOf("action=", start).takeIf { it >= 0 } ?: bytes.size
                out.write(kLine(bytes.copyOfRange(start, end)))
                start = end
                continue
            }
            val end = text.indexOf('\n', start).takeIf { it >= 0 }
            bridgeLine.write(bytes, start, (end ?: bytes.size) - start)
            if (end == null) break
            line(bridgeLine.toString(Charsets.UTF_8))?.let { out.write("$it\n".toByteArray()) }
            bridgeLine.reset()
            start = end + 1
        }
        return out.toByteArray()
    }

    /** Puts an FT232 cable with this ECU on Robolectric's USB bus, permission granted. */
    fun attachUsb(context: Context): UsbDevice {
        attached = this
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val usbInterface = UsbInterface(0, 0, "FT232", 0xFF, 0xFF, 0xFF).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "FT232", 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SG232" }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
            arrayOf(configuration), "SG232", false, false, false, false, false).build(serial)
        Shadow.extract<ShadowUsbManager>(manager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** Makes Bluetooth devices' RFCOMM sockets lead to this ECU behind its bridge. */
    fun attachBluetooth() {
        attached = this
    }

    /** FT232 bulk and control transfers, answered by the attached stand-in. */
    @Implements(UsbDeviceConnection::class)
    class Ft232Shadow : ShadowUsbDeviceConnection() {
        private val incoming = LinkedBlockingQueue<Byte>()

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            val ecu = attached ?: return -1
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                ecu.fromTester(buffer.copyOf(length)).forEach(incoming::put)
                return length
            }
            // IN: packets of 64 bytes, each led by the two modem/line status bytes.
            val first = incoming.poll(timeout.coerceAtMost(50).toLong(), TimeUnit.MILLISECONDS)
            var size = 0
            var next = first
            while (size + 2 < length) {
                buffer[size++] = 0x01
                buffer[size++] = 0x60
                var inPacket = 0
                while (next != null && inPacket < 62 && size < length) {
                    buffer[size++] = next
                    inPacket++
                    next = if (inPacket < 62 && size < length) incoming.poll() else null
                }
                if (inPacket < 62) break
                next = incoming.poll() ?: break
            }
            return size
        }

        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            if (requestType == 0xC0 && buffer != null) {
                buffer.fill(0, 0, length)
                if (length > 0) buffer[0] = 0x01
                if (length > 1) buffer[1] = 0x60
                return length
            }
            when {
                request == 0 && value == 1 -> incoming.clear()
                request == 3 -> attached?.baudValue = value
            }
            return 0
        }
    }

    /** An RFCOMM socket whose far end is the attached stand-in behind its bridge. */
    @Implements(BluetoothDevice::class)
    class BluetoothDeviceShadow : ShadowBluetoothDevice() {
        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            // A new socket for each call, as a real device gives; super keeps one per run, and checks the permission.
            super.createRfcommSocketToServiceRecord(uuid)
            val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
            val pipes = Shadow.extract<ShadowBluetoothSocket>(socket)
            val ecu = attached
            if (ecu != null) Thread {
                val buffer = ByteArray(512)
                while (true) {
                    val count = try { pipes.outputStreamSink.read(buffer) } catch (e: java.io.IOException) {
                        if (e.message == "Pipe closed") -1 else { Thread.sleep(20); 0 }
                    }
                    if (count < 0) break
                    if (count == 0) continue
                    val answer = ecu.fromTester(buffer.copyOf(count))
                    if (answer.isNotEmpty()) runCatching { pipes.inputStreamFeeder.write(answer); pipes.inputStreamFeeder.flush() }
                }
            }.apply { isDaemon = true }.start()
            return socket
        }
    }

    companion object {
        @Volatile var attached: StandInEcu? = null

        /** A frame with its length byte and Honda checksum. */
        fun reply(lead: Int, body: ByteArray): ByteArray {
            val frame = byteArrayOf(lead.toByte(), (body.size + 3).toByte()) + body
            return frame + (-frame.sumOf { it.toInt() and 0xFF } and 0xFF).toByte()
        }
    }
}
