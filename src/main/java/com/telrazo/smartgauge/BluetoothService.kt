/*
 * Uploads a firmware image to the device over a line-based text protocol: a start handshake, then
 * 256-byte Base64 chunks each awaiting an acknowledgement, then a completion request. Every wait
 * goes through awaitOtaResponse with a JSON predicate on action, event and ok. Progress is
 * published as a 0–1 fraction in _updateProgress, and on any exception an abort line is sent and
 * the message goes to _flashStatus, where it stays for the screen to show.
 */
package com.telrazo.smartgauge

import android.util.Base64
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BluetoothService {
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
        runCatching { transportInput?.close() }
        runCatching { transportOutput?.close() }
        transportInput = null
        transportOutput = null
        _isConnected.value = false
        _connectionName.value = ""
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

}
