/*
 * Builds the ordered form fields for license requests. One builder takes a license key and action,
 * the other an order number. Both tag the request with the same product, app version, bundle,
 * device slot and platform values. The linked map keeps fields in the order they are written.
 */
package com.telrazo.smartgauge

import java.io.IOException

internal const val LICENSE_BUNDLE_CODE = "ACME_PC_CONNECT"
internal const val CONNECT_DEVICE_SLOT = "connect"
internal const val CONNECT_CLIENT_PLATFORM = "android"
internal fun buildLicenseRequestFields(action: String, key: String, deviceHwid: String, machineName: String): Map<String, String> =
    linkedMapOf(
        "action" to action,
        "product_code" to "ACME_ECU_V4_2",
        "license_key" to key,
        "hwid" to deviceHwid,
        "machine_name" to machineName,
        "app_version" to "V2.51-ANDROID",
        "customer_type" to "existing",
        "license_bundle" to LICENSE_BUNDLE_CODE,
        "device_slot" to CONNECT_DEVICE_SLOT,
        "client_platform" to CONNECT_CLIENT_PLATFORM,
    )

@Throws(IOException::class)
internal fun buildOrderClaimRequestFields(orderNumber: String, deviceHwid: String, machineName: String): Map<String, String> {
    // Keeps only digits, so "#12-34" becomes "1234"; input with no digits yields an empty order
    // id.
    val normalized = orderNumber.filter(Char::isDigit)
    return linkedMapOf(
        "action" to "claim_tiktok_order",
        "product_code" to "ACME_ECU_V4_2",
        "order_id" to normalized,
        "hwid" to deviceHwid,
        "machine_name" to machineName,
        "app_version" to "V2.51-ANDROID",
        "customer_type" to "tiktok",
        "license_bundle" to LICENSE_BUNDLE_CODE,
        "device_slot" to CONNECT_DEVICE_SLOT,
        "client_platform" to CONNECT_CLIENT_PLATFORM,
    )
}
