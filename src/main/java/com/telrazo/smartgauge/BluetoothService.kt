/*
 * The connection to the ECU, over an FT232 K-line cable or a Bluetooth SPP adapter: one reader
 * splits what arrives into the adapter's JSON lines and raw ECU bytes, raw exchanges wait for the
 * checksummed reply to their request, the ECU id is searched after connecting and live engine data
 * is polled. Messages for the user go to the view model's toasts.
 *
 * updateEspFirmware uploads a firmware image to the device over a line-based text protocol: a start handshake, then
 * 256-byte Base64 chunks each awaiting an acknowledgement, then a completion request. Every wait
 * goes through awaitOtaResponse with a JSON predicate on action, event and ok. Progress is
 * published as a 0–1 fraction in _updateProgress, and on any exception an abort line is sent and
 * the message goes to _flashStatus, where it stays for the screen to show.
 */
package com.telrazo.smartgauge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class BluetoothService(private val context: Context, private val viewModel: MainViewModel) {
    internal val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    internal val _connectionName = MutableStateFlow("")
    val connectionName: StateFlow<String> = _connectionName.asStateFlow()
    internal val _updateProgress = MutableStateFlow<Float?>(null)
    val updateProgress: StateFlow<Float?> = _updateProgress.asStateFlow()
    internal val _flashStatus = MutableStateFlow<String?>(null)
    val flashStatus: StateFlow<String?> = _flashStatus.asStateFlow()

    /** JSON lines from the adapter, and raw ECU bytes, as the reader splits them. */
    val responseChannel = Channel<JSONObject>(Channel.UNLIMITED)
    val rawResponseChannel = Channel<ByteArray>(Channel.UNLIMITED)

    /** The open transport's streams (Bluetooth socket or FT232 session); null when disconnected. */
    var transportInput: InputStream? = null
    internal var transportOutput: OutputStream? = null

    /** The latest live engine sample and AFR reading; null / NaN while none is read. */
    private val _liveSample = MutableStateFlow<DirectLiveSample?>(null)
    val liveSample: StateFlow<DirectLiveSample?> = _liveSample.asStateFlow()
    private val _liveAfr = MutableStateFlow(Float.NaN)
    val liveAfr: StateFlow<Float> = _liveAfr.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
    private val rawExchange = Mutex()
    private var socket: BluetoothSocket? = null
    private var ft232: Ft232Session? = null
    /** Changes the FT232 cable's baud rate; null on Bluetooth. */
    internal var setBaud: ((Int) -> Unit)? = null
    private var sessionJobs = emptyList<Job>()
    private var idJob: Job? = null
    private var pollJob: Job? = null
    /** The five id bytes last read from the ECU. */
    internal var currentEcuId: ByteArray? = null

    /** A message for the user, handed to the view model's toasts on the main thread. */
    internal fun message(text: String) {
        Handler(Looper.getMainLooper()).post { viewModel._toastEvent.tryEmit(text) }
    }

    /** Takes over an opened FT232 cable session. */
    internal fun attachFt232(session: Ft232Session) {
        disconnect()
        ft232 = session
        setBaud = baudSetter(session)
        startSession(session.input, session.output, session.label) { listenToFt232(session) }
    }

    /** Opens an RFCOMM (SPP) socket to the device and remembers its address for auto-connect. */
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        scope.launch {
            try {
                bluetoothAdapter()?.cancelDiscovery()
                val opened = device.createRfcommSocketToServiceRecord(SPP_UUID)
                opened.connect()
                disconnect()
                socket = opened
                BtClassicConnection._addrFlow.value = device.address
                prefs.edit().putString("last_address", device.address).apply()
                startSession(opened.inputStream, opened.outputStream, "CLASSIC ${device.name ?: device.address}") { startListeningIfConnected() }
            } catch (e: Exception) {
                Log.e("BT", "Bluetooth connect failed", e)
                message("เชื่อมต่อ Bluetooth ไม่สำเร็จ: ${e.message}")
            }
        }
    }

    /** Connects to the remembered paired adapter, else to one whose name marks it as ours. */
    @SuppressLint("MissingPermission")
    fun autoConnect(): Boolean {
        val adapter = bluetoothAdapter() ?: return false
        if (_isConnected.value) return false
        val paired = runCatching { adapter.bondedDevices.map { PairedBluetooth(it.name ?: "", it.address) } }.getOrDefault(emptyList())
        val chosen = selectAutoBluetooth(prefs.getString("last_address", null), paired) ?: return false
        connect(adapter.getRemoteDevice(chosen.address))
        return true
    }

    private fun bluetoothAdapter() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun startSession(input: InputStream, output: OutputStream, name: String, listen: suspend () -> Unit) {
        transportInput = input
        transportOutput = output
        _connectionName.value = name
        _isConnected.value = true
        message("เชื่อมต่อ $name แล้ว")
        sessionJobs = listOf(scope.launch {
            listen()
            // The reader ends when the stream closes: the cable or adapter is gone.
            if (transportInput === input) disconnect()
        }, scope.launch { waitAndReadEcuId() })
    }

    /**
     * The one reader of the transport: lines that open as a JSON object go to responseChannel,
     * everything else is raw ECU bytes for rawResponseChannel.
     */
    suspend fun listenForData(input: InputStream) = withContext(Dispatchers.IO) {
        val buffer = ByteArray(1024)
        val line = ByteArrayOutputStream()
        fun opensJson(at: Int, count: Int) = at + 1 < count && buffer[at] == '{'.code.toByte() && buffer[at + 1] == '"'.code.toByte()
        try {
            while (isActive) {
                val count = input.read(buffer)
                if (count < 0) break
                var start = 0
                while (start < count) {
                    if (line.size() == 0 && !opensJson(start, count)) {
                        val end = (start + 1 until count).firstOrNull { opensJson(it, count) } ?: count
                        rawResponseChannel.trySend(buffer.copyOfRange(start, end))
                        start = end
                        continue
                    }
                    val end = (start until count).firstOrNull { buffer[it] == '\n'.code.toByte() }
                    line.write(buffer, start, (end ?: count) - start)
                    if (end == null) break
                    onAdapterLine(line.toByteArray())
                    line.reset()
                    start = end + 1
                }
            }
        } catch (e: IOException) {
            Log.w("BT", "Reader stopped: ${e.message}")
        }
    }

    private fun onAdapterLine(bytes: ByteArray) {
        val json = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
        if (json == null) {
            rawResponseChannel.trySend(bytes)
            return
        }
        // The bridge's status lines carry the ECU's mode; OTA replies go to their waiter.
        if (json.has("mode") || json.has("ltf")) {
            _liveSample.value = _liveSample.value?.copy(mode = liveModeReading(json).value)
        }
        responseChannel.trySend(json)
    }

    /**
     * Sends a raw ECU frame and waits up to timeoutMs for its checksummed reply, with the K-line
     * echo of the request stripped. A short connect marker is kept only while nothing better comes.
     */
    suspend fun sendRawAndGetResponse(cmd: ByteArray, timeoutMs: Long, label: String): ByteArray? = rawExchange.withLock {
        val out = transportOutput ?: return null
        while (rawResponseChannel.tryReceive().isSuccess) Unit
        val log = shouldLogRawTransfer(label)
        if (log) Log.d("BT", "TX $label ${cmd.hex()}")
        try {
            withContext(Dispatchers.IO) {
                out.write(cmd)
                out.flush()
            }
        } catch (e: IOException) {
            Log.w("BT", "TX $label failed: ${e.message}")
            return null
        }
        var received = ByteArray(0)
        var marker: ByteArray? = null
        val reply = withTimeoutOrNull(timeoutMs) {
            var frame: ByteArray? = null
            while (frame == null) {
                received += awaitRawChunk()
                val found = stripKLineEcho(received, cmd, lengthEcho = ft232 != null)
                    ?.let { payload -> frames.extractValidFrame(payload) { rawResponseMatchesRequest(cmd, it) } }
                if (found != null && shouldDeferShortConnectMarker(cmd, found)) marker = found else frame = found
            }
            frame
        } ?: marker
        if (log) Log.d("BT", "RX $label ${reply?.hex() ?: "timeout (${received.hex()})"}")
        reply
    }

    /** Searches the ECU id in the background and publishes it to the view model. */
    fun readEcuId() {
        if (idJob?.isActive == true) return
        idJob = scope.launch {
            pollJob?.cancel()
            pollJob?.join()
            for (round in 1..DIRECT_ECU_SEARCH_ATTEMPTS) {
                if (!_isConnected.value) return@launch
                runCatching { ft232?.run { resetForEcuSearch(); sendKLineBreak() } }
                sendRawAndGetResponse(KeihinProtocol.CMD_WAKE, 300, "ECU_WAKE")
                val reply = sendRawAndGetResponse(KeihinProtocol.CMD_INIT, 1000, "ECU_ID")
                val id = EcmIdLookup.extractKnownWorkerId(reply) ?: EcmIdLookup.extractShindengenWorkerId(reply)
                if (id != null) {
                    val hex = id.hex()
                    currentEcuId = id
                    viewModel._ecuId.value = hex
                    val model = EcmIdLookup.lookupModel(id)?.let { " • $it" } ?: ""
                    message(if (EcmIdLookup.isRecoveryId(id)) "ECU ID $hex • กล่องอยู่ในโหมดกู้คืน" else "ECU ID $hex$model")
                    startDirectLivePolling()
                    return@launch
                }
                delay(automaticBikeReconnectDelayMs(round))
            }
            message("ไม่พบ ECU • ตรวจสายและเปิดกุญแจ")
            startDirectLivePolling()
        }
    }

    /** Whether the ECU answered with a recovery id (its last two bytes 00 00). */
    fun detectRecoveryMode(): Boolean = recoveryReplySeen || currentEcuId?.let(EcmIdLookup::isRecoveryId) == true

    /**
     * Polls the live table with each direct profile until one gives a plausible sample, then keeps
     * that profile; AFR is polled beside it when its frame is known.
     */
    fun startDirectLivePolling() {
        // Not while a flash or update writes: polling frames would cut into its exchange.
        if (pollJob?.isActive == true || !_isConnected.value || _updateProgress.value != null) return
        pollJob = scope.launch {
            var profile: DirectLiveProfile? = null
            while (isActive && _isConnected.value) {
                // The bridge's firmware update and the flash own the line while they run.
                if (_updateProgress.value != null) {
                    delay(200)
                    continue
                }
                val sample = (profile?.let(::listOf) ?: DirectLiveProfile.entries).firstNotNullOfOrNull { candidate ->
                    sendRawAndGetResponse(candidate.command, 500, "LIVE_${candidate.name}")
                        ?.takeIf { isValidLiveFrame(candidate, it) }
                        ?.let { parseDirectLive(candidate, it) }
                        ?.also { profile = candidate }
                }
                if (sample == null) profile = null
                _liveSample.value = sample?.copy(mode = sample.mode.takeIf { it != 0 } ?: _liveSample.value?.mode ?: 0)
                if (DirectLiveProfile.AFR.isNotEmpty()) {
                    _liveAfr.value = parseDirectAfr(sendRawAndGetResponse(DirectLiveProfile.AFR, 500, "LIVE_AFR")) ?: Float.NaN
                }
                // Live AFR and zone tuning read RPM, TPS and AFR together.
                sample?.let { viewModel._afrReading.value = AfrReading(it.rpm, it.tps.toDouble(), _liveAfr.value.toDouble(), System.currentTimeMillis()) }
                delay(200)
            }
        }
    }

    suspend fun sendLine(line: String) = withContext(Dispatchers.IO) {
        val out = transportOutput ?: throw IOException("Not connected")
        out.write("$line\n".toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** Drops replies left over from an earlier exchange. */
    fun drainResponses() {
        while (responseChannel.tryReceive().isSuccess) Unit
        while (rawResponseChannel.tryReceive().isSuccess) Unit
    }

    fun disconnect() {
        pollJob?.cancel()
        idJob?.cancel()
        sessionJobs.forEach(Job::cancel)
        runCatching { transportInput?.close() }
        runCatching { transportOutput?.close() }
        runCatching { socket?.close() }
        runCatching { ft232?.close() }
        socket = null
        ft232 = null
        setBaud = null
        transportInput = null
        transportOutput = null
        BtClassicConnection._addrFlow.value = null
        _isConnected.value = false
        _connectionName.value = ""
        _liveSample.value = null
        _liveAfr.value = Float.NaN
        // The next connection may be another bike, so its id is searched again.
        currentEcuId = null
        viewModel._ecuId.value = ""
    }

    suspend fun updateEspFirmware(data: ByteArray) {
        val chunkSize = 256

        try {
            if (data.isEmpty()) throw IOException("Firmware file is empty")

            drainResponses()
            _updateProgress.value = 0f
            fun isReady(json: JSONObject): Boolean =
                json.optString("action") == "ota" &&
                    json.optString("event") == "ready" &&
                    json.optBoolean("ok", false)

            awaitOtaResponse({ startEspOta(data) }, { isReady(it) })

            var seq = 0
            var offset = 0
            val total = data.size

            // The device acknowledges chunks with the last sequence number it received
            fun isProgress(json: JSONObject, nextSeq: Int): Boolean {
                if (json.optString("action") != "ota") return false
                if (json.optString("event") != "progress") return false
                if (!json.optBoolean("ok", false)) return false
                val ackSeq = json.optInt("seq", -1)
                // seq is incremented before this wait, so after chunk 0 is sent nextSeq is 1 and
                // any ack of 0 or higher passes; a missing seq reads as -1.
                return ackSeq >= nextSeq - 1
            }

            while (offset < total) {
                // With 600 bytes, the chunks span 0–256, 256–512 and 512–600.
                val end = minOf(offset + chunkSize, total)
                val b64 = Base64.encodeToString(data, offset, end - offset, Base64.NO_WRAP)
                sendLine("action=ota_chunk,seq=$seq,data=$b64")
                seq++
                offset = end
                _updateProgress.value = offset.toFloat() / total.toFloat()

                // The send action is empty because the chunk was already sent above.
                awaitOtaResponse({ }, { isProgress(it, seq) }, timeoutMs = 15000)
            }

            fun isComplete(json: JSONObject): Boolean =
                json.optString("action") == "ota" &&
                    json.optString("event") == "complete" &&
                    json.optBoolean("ok", false)

            awaitOtaResponse({ finishEspOta() }, { isComplete(it) }, timeoutMs = 45000)
            _updateProgress.value = 1f
            delay(1200)
        } catch (e: Exception) {
            Log.e("BT", "ESP OTA failed", e)
            // Failures while sending the abort are ignored, so the error status is still set.
            try { sendLine("action=abort_ota") } catch (_: IOException) {}
            _flashStatus.value = "ESP Update Error: ${e.message}"
        } finally {
            _updateProgress.value = null
        }
    }

    /** Flashing: the last outcome, the record kept for a retry, and the flash-count read. */
    private val _flashResult = MutableStateFlow<FlashResult?>(null)
    val flashResult: StateFlow<FlashResult?> = _flashResult.asStateFlow()
    internal val _flashCountState = MutableStateFlow(FlashCountState(status = "ยังไม่ได้อ่านจำนวนแฟลช"))
    val flashCountState: StateFlow<FlashCountState> = _flashCountState.asStateFlow()
    /** The id whose count flashCountState holds, and whether the ECU gave its recovery reply; both
     * are Compose state, so screens that ask during composition follow them. */
    internal var counterExpectedId by mutableStateOf<ByteArray?>(null)
    internal var recoveryReplySeen by mutableStateOf(false)
    private val flashStore by lazy { FlashRecoveryStore(File(context.filesDir, "pending_flash.bin")) }
    private var flashJob: Job? = null

    /** Saves a retry record, stops live polling and writes data into the ECU in the background. */
    fun flashBin(data: ByteArray, protocol: String, recovery: Boolean, fastWrite: Boolean) {
        if (flashJob?.isActive == true) return
        _flashResult.value = null
        _updateProgress.value = 0f
        _flashStatus.value = "เตรียมไฟล์"
        flashJob = scope.launch {
            val result = try {
                flashStore.save(PendingFlash(data.copyOf(), protocol, recovery, currentEcuId))
                pollJob?.cancel()
                pollJob?.join()
                writeFlashImage(data, protocol, recovery, fastWrite)
                flashStore.clear()
                recoveryReplySeen = false
                FlashResult(true, "เขียนและยืนยันข้อมูลครบแล้ว")
            } catch (e: Exception) {
                Log.e("BT", "Flash failed", e)
                FlashResult(false, "อัดไม่สำเร็จ: ${e.message}")
            }
            _updateProgress.value = null
            _flashStatus.value = null
            _flashResult.value = result
        }
    }

    /** Flashes the record of the last unfinished flash again, at the standard speed. */
    fun retryLastFlash() {
        val pending = flashStore.load()
            ?: return run { _flashResult.value = FlashResult(false, "ไม่พบไฟล์รอบเดิมที่ตรวจสอบได้") }
        flashBin(pending.data, pending.protocol, pending.recovery, fastWrite = false)
    }

    fun dismissFlashResult() {
        _flashResult.value = null
    }

    /** Reads the flash counter of the connected ECU in the background, live polling paused. */
    fun readFlashCount() {
        if (_flashCountState.value.busy) return
        val id = currentEcuId
        val family = id?.let(EcmIdLookup::counterProtocol)
        if (id == null || family == null) {
            _flashCountState.value = FlashCountState("ยังไม่รู้จักรุ่นกล่องนี้ • ตรวจ ID ECU ก่อน")
            return
        }
        _flashCountState.value = FlashCountState("กำลังอ่านจำนวนแฟลช", busy = true)
        val poll = pollJob?.also(Job::cancel)
        scope.launch { readFlashCount(poll, family, id) }
    }

    private companion object {
        /** The Serial Port Profile's service class UUID. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val frames = KeihinProtocol(ByteArray(0))

        fun ByteArray.hex() = joinToString("") { "%02X".format(it) }
    }

}
