/*
 * Waits 1.5 seconds, then reads the ECU ID only if the service is still connected and no flash or
 * update is in progress.
 */
package com.telrazo.smartgauge

import kotlinx.coroutines.delay

internal suspend fun BluetoothService.waitAndReadEcuId()
{
	delay(1500)

	if (_isConnected.value && _flashStatus.value == null && _updateProgress.value == null)
	{
		readEcuId()
	}
}
