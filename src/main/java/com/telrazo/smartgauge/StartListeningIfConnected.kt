/*
 * Starts the data listener only when a transport input stream exists; otherwise it returns at
 * once.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.startListeningIfConnected()
{
	val input = transportInput ?: return
	listenForData(input)
}
