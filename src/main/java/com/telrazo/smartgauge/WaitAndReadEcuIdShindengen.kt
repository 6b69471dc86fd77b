/*
 * Does the same guarded, delayed read as waitAndReadEcuId: it waits 1.5 s, then reads the ECU ID
 * if connected with no flash or update active.
 */
package com.telrazo.smartgauge

import kotlinx.coroutines.delay

internal suspend fun BluetoothService.waitAndReadEcuIdShindengen()
{
	delay(1500)

	if (_isConnected.value && _flashStatus.value == null && _updateProgress.value == null)
	{
		readEcuId()
	}
}
