/*
 * Manages the app's licence state. It first checks a verification record stored on the device, and
 * otherwise asks a licence server by HTTP POST with JSON to activate or verify a key or to claim
 * an order number. Results go out through a StateFlow of LicenseUiState, which moves from Checking
 * to either Authorized, with remaining seconds, or Locked, with the device id, key and a message.
 * Each server approval writes the key, time, device id, key hash and signature to
 * SharedPreferences, and the offline checks read those same fields back. Network calls run on an
 * IO coroutine scope.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class LicenseManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("gauge_license_v1", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps the scope alive after one launched request fails, and Dispatchers.IO
     * keeps the blocking HTTP calls off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Computed once at construction and reused for every request and stored record, so all of them
     * refer to the same device id.
     */
    val hwid: String = createAndroidHwid(context)

    /**
     * Stays Checking until start or another entry point sets a result.
     */
    private val _state = MutableStateFlow<LicenseUiState>(LicenseUiState.Checking)
    val state: StateFlow<LicenseUiState> = _state.asStateFlow()

    /**
     * Call this first: a valid offline record authorizes without network, a blank stored key locks
     * at once, and only otherwise is the server asked.
     */
    fun start() {
        val key = normalizeLicenseKey(prefs.getString("license_key", "").orEmpty())
        val cached = checkOfflineLicense(
            hwid = hwid,
            key = key,
            verifiedAt = prefs.getLong("last_verified", 0L),
            verifiedHwid = prefs.getString("verified_hwid", "").orEmpty(),
            verifiedKeyHash = prefs.getString("verified_key_sha256", "").orEmpty(),
            signature = prefs.getString("offline_lease_signature", "").orEmpty(),
            now = System.currentTimeMillis() / 1000L
        )

        if (cached.valid) {
            _state.value = LicenseUiState.Authorized(cached.remainingSeconds)
        } else if (key.isBlank()) {
            _state.value = LicenseUiState.Locked(hwid, "", "กรุณาใส่ลายเซ็นใช้งาน")
        } else {
            verify(key)
        }
    }

    fun activate(rawKey: String) {
        val key = normalizeLicenseKey(rawKey)
        if (key.isBlank()) {
            _state.value = LicenseUiState.Locked(hwid, "", "กรุณาใส่ลายเซ็นใช้งาน")
            return
        }
        // The key is stored before the server answers, so even a rejected or failed activation
        // leaves it for start to verify later.
        prefs.edit().putString("license_key", key).apply()
        request(key, "activate", acceptLicenseWithoutExplicitOk = true)
    }

    /**
     * With no argument it re-verifies the stored key.
     */
    fun verify(rawKey: String = prefs.getString("license_key", "").orEmpty()) {
        val key = normalizeLicenseKey(rawKey)
        if (key.isBlank()) {
            _state.value = LicenseUiState.Locked(hwid, "", "กรุณาใส่ลายเซ็นใช้งาน")
            return
        }
        prefs.edit().putString("license_key", key).apply()
        request(key, "verify", acceptLicenseWithoutExplicitOk = false)
    }

    fun claimOrder(rawOrderNumber: String) {
        // Keep only the digits of the entered order number.
        val orderNumber = rawOrderNumber.filter { it.isDigit() }
        // For example, "1234-5678" filters to "12345678", eight digits, and is accepted, while
        // "1234567" is rejected.
        if (orderNumber.length !in 8..30) {
            _state.value = LicenseUiState.Locked(hwid, prefs.getString("license_key", "").orEmpty(), "เลขคำสั่งซื้อต้องเป็นตัวเลข 8–30 หลัก")
            return
        }
        _state.value = LicenseUiState.Checking
        scope.launch {
            try {
                val json = callServer(buildOrderClaimRequestFields(
                    orderNumber = orderNumber,
                    deviceHwid = hwid,
                    machineName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                ))
                val key = normalizeLicenseKey(json.optString("license_key"))
                // Stricter than activate: it needs ok true, status active and a non-blank returned
                // key all at once.
                if (json.optBoolean("ok", false) && json.optString("status") == "active" && key.isNotBlank()) {
                    markVerified(key)
                    _state.value = LicenseUiState.Authorized(604800L)
                } else {
                    // Reports the previously stored key, not the order number, since a rejected
                    // claim returns no usable key.
                    _state.value = LicenseUiState.Locked(hwid, prefs.getString("license_key", "").orEmpty(), json.optString("message", "เลขคำสั่งซื้อยังไม่ได้รับอนุมัติ"))
                }
            } catch (_: Exception) {
                // Unlike request, a failed claim never falls back to the offline record.
                _state.value = LicenseUiState.Locked(hwid, prefs.getString("license_key", "").orEmpty(), "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ กรุณาตรวจอินเทอร์เน็ตแล้วลองใหม่")
            }
        }
    }

    private fun request(key: String, action: String, acceptLicenseWithoutExplicitOk: Boolean) {
        _state.value = LicenseUiState.Checking
        scope.launch {
            try {
                val json = callServer(action, key)
                // For activate, status active alone is enough; for verify, ok must also be true.
                val active = json.optString("status") == "active" &&
                    (acceptLicenseWithoutExplicitOk || json.optBoolean("ok", false))
                if (active) {
                    markVerified(key)
                    // 604800 seconds is seven days, the same figure used after a successful order
                    // claim.
                    _state.value = LicenseUiState.Authorized(604800L)
                } else {
                    _state.value = LicenseUiState.Locked(hwid, key, json.optString("message", "ลายเซ็นยังไม่ได้รับอนุมัติ"))
                }
            } catch (_: Exception) {
                // Any network, HTTP or JSON failure falls back to the stored verification record
                // for this key and device.
                val cached = offlineLease(key)
                if (cached.valid) {
                    _state.value = LicenseUiState.Authorized(cached.remainingSeconds)
                } else {
                    _state.value = LicenseUiState.Locked(hwid, key, "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ กรุณาตรวจอินเทอร์เน็ตแล้วลองใหม่")
                }
            }
        }
    }

    private fun callServer(action: String, key: String): JSONObject {
        return callServer(buildLicenseRequestFields(
            action = action,
            key = key,
            deviceHwid = hwid,
            machineName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        ))
    }

    private fun callServer(fields: Map<String, String>): JSONObject {
        val payload = JSONObject(fields)
        // Each request opens a fresh connection, and the API_URL getter re-reads the system
        // property on every call.
        val conn = (URL(API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // 7000 ms each, so a failed connection or read returns within a few seconds and
            // reaches the callers' catch blocks.
            connectTimeout = 7000
            readTimeout = 7000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Gauge-Connect-V2.51-Android")
        }
        try {
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Non-2xx replies are still read from errorStream, so the server's JSON message can
            // reach the Locked state.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A missing error stream or an empty body becomes an exception, which callers treat
            // like a network failure.
            if (text.isBlank()) throw IllegalStateException("empty response")
            return JSONObject(text)
        } finally {
            // Runs on success and on failure, so a connection is never left open after a thrown
            // exception.
            conn.disconnect()
        }
    }

    private fun markVerified(key: String) {
        // Seconds, the same unit start and offlineLease pass as now.
        val now = System.currentTimeMillis() / 1000L
        // All five fields go in one edit, so the stored record is written as a set. apply writes
        // asynchronously.
        prefs.edit()
            .putString("license_key", key)
            .putLong("last_verified", now)
            .putString("verified_hwid", hwid)
            .putString("verified_key_sha256", sha256Hex(key))
            .putString("offline_lease_signature", licenseCacheSignature(hwid, key, now))
            .apply()
    }

    /**
     * Reads the same prefs keys that markVerified writes.
     */
    private fun offlineLease(key: String): OfflineLicense = checkOfflineLicense(
        hwid = hwid,
        key = key,
        verifiedAt = prefs.getLong("last_verified", 0L),
        verifiedHwid = prefs.getString("verified_hwid", "").orEmpty(),
        verifiedKeyHash = prefs.getString("verified_key_sha256", "").orEmpty(),
        signature = prefs.getString("offline_lease_signature", "").orEmpty(),
        now = System.currentTimeMillis() / 1000L
    )

    companion object {
        // The licence server's address; the system property points it at a server on this machine.
        private val API_URL: String
            get() = System.getProperty("smartgauge.license.url") ?: "https://license.example/license_api.php"
        private const val PRODUCT_CODE = "GAUGE_ECU_V4_2"
        internal fun createAndroidHwid(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            // A missing ANDROID_ID becomes an empty first field, and the "|" separators keep the
            // field boundaries in the hashed text.
            val raw = listOf(androidId, Build.MANUFACTURER, Build.MODEL, Build.DEVICE)
                .joinToString("|")
            // SHA-256 gives 32 bytes, which become 64 uppercase hex characters; only the first 24
            // characters, covering 12 bytes, are kept.
            return MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02X".format(it) }
                .take(24)
        }
    }
}
