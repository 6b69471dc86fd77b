/*
 * Sends the check command as a baud probe: 62500 baud gets a 300 ms timeout, any other rate 500
 * ms, and the label includes the baud.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.sendKeihinBaudProbe(baud: Int): ByteArray? = sendRawAndGetResponse(
	cmd = KeihinProtocol.CMD_CHECK,
	timeoutMs = if (baud == 62500) 300 else 500,
	label = "KH_BAUD_PROBE_$baud"
)
