/*
 * Checks the pure licence rules: the verdicts checkOfflineLicense gives on cached lease data, key
 * normalisation, and the ordered field maps sent with licence and order-claim requests. The check
 * helper builds one consistent cache for a fixed hwid and key, with the key hash and signature
 * derived from them and the check made one hour after verification. Each case then changes a
 * single input to reach a single reason.
 */
package com.telrazo.smartgauge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseRulesTest {
    private val hwid = "ABCDEF0123456789ABCDEF01"
    private val key = "KEY-1234"
    /**
     * A time in seconds. LICENSE_CLOCK_SKEW_SECONDS and LICENSE_OFFLINE_SECONDS are added to it
     * and subtracted from it in the same unit.
     */
    private val verifiedAt = 1_700_000_000L

    /**
     * Kotlin defaults may read earlier parameters, so keyHash and signature follow an overridden
     * key or verifiedAt and stay consistent with it. Only verifiedHwid, keyHash, signature or now
     * break the match when they are passed explicitly.
     */
    private fun check(
        key: String = this.key,
        verifiedAt: Long = this.verifiedAt,
        verifiedHwid: String = hwid,
        keyHash: String = sha256Hex(key),
        signature: String = licenseCacheSignature(hwid, key, verifiedAt),
        now: Long = verifiedAt + 3600,
    ) = checkOfflineLicense(hwid, key, verifiedAt, verifiedHwid, keyHash, signature, now)

    @Test
    fun offlineLeaseBranches() {
        assertEquals("no_key", check(key = " ").reason)
        assertEquals("never_verified", check(verifiedAt = 0).reason)
        // A clock set back by up to LICENSE_CLOCK_SKEW_SECONDS before verification is tolerated.
        // One second more gives clock_changed, and the next line pins the exact edge as valid.
        assertEquals("clock_changed", check(now = verifiedAt - LICENSE_CLOCK_SKEW_SECONDS - 1).reason)
        assertTrue(check(now = verifiedAt - LICENSE_CLOCK_SKEW_SECONDS).valid)
        assertEquals("wrong_machine", check(verifiedHwid = "OTHER").reason)
        assertEquals("wrong_key", check(keyHash = sha256Hex("KEY-9999")).reason)
        // A signature made for verifiedAt + 1 no longer matches the cached time, which is reported
        // as cache_changed.
        assertEquals("cache_changed", check(signature = licenseCacheSignature(hwid, key, verifiedAt + 1)).reason)

        // The machine id comparison ignores case, so a lowercase verifiedHwid still passes.
        // remainingSeconds is the offline allowance minus the 3600 seconds already used.
        val active = check(verifiedHwid = hwid.lowercase())
        assertTrue(active.valid)
        assertEquals("active", active.reason)
        assertEquals(LICENSE_OFFLINE_SECONDS - 3600, active.remainingSeconds)

        // At exactly LICENSE_OFFLINE_SECONDS after verification the lease has already expired, and
        // remainingSeconds is clamped to 0 rather than going negative.
        val expired = check(now = verifiedAt + LICENSE_OFFLINE_SECONDS)
        assertFalse(expired.valid)
        assertEquals("expired", expired.reason)
        assertEquals(0L, expired.remainingSeconds)
    }

    @Test
    fun keysAreNormalized() {
        // Normalising drops spaces, tabs and newlines and upper-cases what is left: "  ab12
        // -\tcd34\n" becomes "AB12-CD34".
        assertEquals("AB12-CD34", normalizeLicenseKey("  ab12 -\tcd34\n"))
    }

    @Test
    fun requestFieldsKeepTheirOrderAndValues() {
        // The map's key order is part of the request contract, so the test compares the ordered
        // key list and not just a set.
        val licence = buildLicenseRequestFields("verify", key, hwid, "Maker Model")
        assertEquals(
            listOf("action", "product_code", "license_key", "hwid", "machine_name", "app_version",
                "customer_type", "license_bundle", "device_slot", "client_platform"),
            licence.keys.toList(),
        )
        assertEquals(listOf("verify", key, hwid, "Maker Model", "existing"),
            listOf(licence["action"], licence["license_key"], licence["hwid"], licence["machine_name"], licence["customer_type"]))

        // Order ids keep only their digits: "#1234-5678 9" becomes "123456789". order_id takes the
        // third position in the map.
        val order = buildOrderClaimRequestFields("#1234-5678 9", hwid, "Maker Model")
        assertEquals("order_id", order.keys.elementAt(2))
        assertEquals("123456789", order["order_id"])
        assertEquals(hwid, order["hwid"])
        assertEquals("tiktok", order["customer_type"])
    }
}
