/*
 * Suspends until the next raw response chunk arrives on rawResponseChannel.
 */
package com.telrazo.smartgauge

private suspend fun BluetoothService.receiveRawResponsePart(): ByteArray =
    rawResponseChannel.receive()
