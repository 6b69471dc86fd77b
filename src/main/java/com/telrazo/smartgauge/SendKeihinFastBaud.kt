/*
 * Sends KeihinFastWrite's command as raw bytes with a 300 ms reply timeout and returns the
 * nullable response bytes.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.sendKeihinFastBaud(): ByteArray? = sendRawAndGetResponse(
	cmd = KeihinFastWrite.command,
	timeoutMs = 300,
	label = "KH_FAST_BAUD"
)
