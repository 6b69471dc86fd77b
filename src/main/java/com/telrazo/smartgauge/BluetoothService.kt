/*
 * Uploads a firmware image to the device over a line-based text protocol: a start handshake, then
 * 256-byte Base64 chunks each awaiting an acknowledgement, then a completion request. Every wait
 * goes through awaitOtaResponse with a JSON predicate on action, event and ok. Progress is
 * published as a 0–1 fraction in _updateProgress, and on any exception an abort line is sent and
 * the message goes to _flashStatus.
 */
package com.telrazo.smartgauge

import android.util.Base64
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

class BluetoothService {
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

            awaitOtaResponse({ sendOtaStart(data) }, { isReady(it) })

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

            awaitOtaResponse({ requestOtaComplete() }, { isComplete(it) }, timeoutMs = 45000)
            _updateProgress.value = 1f
            delay(1200)
        } catch (e: Exception) {
            Log.e("BT", "ESP OTA failed", e)
            // Failures while sending the abort are ignored, so the error status is still set.
            try { sendLine("action=abort_ota") } catch (_: IOException) {}
            _flashStatus.value = "ESP Update Error: ${e.message}"
        } finally {
            _updateProgress.value = null
            _flashStatus.value = null
        }
    }

}
