/*
 * Suspends until the next raw byte chunk arrives on the service's raw response channel.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.awaitRawChunk(): ByteArray = rawResponseChannel.receive()
