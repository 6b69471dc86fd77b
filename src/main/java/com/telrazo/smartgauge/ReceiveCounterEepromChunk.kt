/*
 * Takes the next chunk from the same raw channel that awaitRawChunk reads, so the two compete for
 * chunks.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.receiveCounterEepromChunk(): ByteArray = rawResponseChannel.receive()
