/*
 * Decides whether a cached license verification still allows offline use. It checks the stored
 * hardware id, key hash and signature against the current machine and key, then turns the time
 * since verification into the seconds left on the lease.
 */
package com.telrazo.smartgauge

import java.security.MessageDigest
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val CACHE_SALT = "ExampleDev-ECU-Flash-offline-lease-v1"

/**
 * Verification times up to this many seconds ahead of now are tolerated.
 */
const val LICENSE_CLOCK_SKEW_SECONDS = 300L

/**
 * Seven days, 604800 seconds.
 */
const val LICENSE_OFFLINE_SECONDS = 7L * 24 * 60 * 60

fun normalizeLicenseKey(value: String): String =
    value.trim().uppercase(Locale.ROOT).filterNot { it.isWhitespace() }

fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

// Local tamper evidence for the verified-at cache, keyed by a hash of the salt
// and the hardware id.
fun licenseCacheSignature(hwid: String, key: String, verifiedAt: Long): String {
    // The HMAC key is SHA-256 of the salt followed by the ASCII hardware id, so the signature
    // depends on the machine.
    val keyMaterial = MessageDigest.getInstance("SHA-256")
        .digest(CACHE_SALT.toByteArray(Charsets.UTF_8) + hwid.toByteArray(Charsets.US_ASCII))
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(keyMaterial, "HmacSHA256"))
    val payload = "$hwid|$key|$verifiedAt".toByteArray(Charsets.UTF_8)
    return mac.doFinal(payload).joinToString("") { "%02x".format(it) }
}

fun checkOfflineLicense(
    hwid: String,
    key: String,
    verifiedAt: Long,
    verifiedHwid: String,
    verifiedKeyHash: String,
    signature: String,
    now: Long,
): OfflineLicense = when {
    // The checks run in order and the first failure names the reason; every failure reports zero
    // seconds.
    key.isBlank() -> OfflineLicense(false, 0, "no_key")
    verifiedAt <= 0 -> OfflineLicense(false, 0, "never_verified")
    verifiedAt > now + LICENSE_CLOCK_SKEW_SECONDS -> OfflineLicense(false, 0, "clock_changed")
    verifiedHwid.uppercase(Locale.ROOT) != hwid.uppercase(Locale.ROOT) -> OfflineLicense(false, 0, "wrong_machine")
    verifiedKeyHash.lowercase(Locale.ROOT) != sha256Hex(key) -> OfflineLicense(false, 0, "wrong_key")
    signature.lowercase(Locale.ROOT) != licenseCacheSignature(hwid, key, verifiedAt) ->
        OfflineLicense(false, 0, "cache_changed")
    else -> {
        // Verified six days ago leaves 86400 seconds. A verifiedAt within the skew ahead of now
        // clamps elapsed to 0, giving the full lease.
        val elapsed = (now - verifiedAt).coerceAtLeast(0)
        val remaining = (LICENSE_OFFLINE_SECONDS - elapsed).coerceAtLeast(0)
        OfflineLicense(remaining > 0, remaining, if (remaining > 0) "active" else "expired")
    }
}

/** The offline lease's answer: whether it is valid, the seconds left, and why. */
data class OfflineLicense(val valid: Boolean, val remainingSeconds: Long, val reason: String)
