/*
 * Bundles raw image bytes with a protocol name, a recovery flag and an optional ECU id.
 */
package com.telrazo.smartgauge

data class PendingFlash(val data: ByteArray, val protocol: String, val recovery: Boolean, val ecuId: ByteArray?)
