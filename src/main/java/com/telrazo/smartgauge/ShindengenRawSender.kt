/*
 * Adapts the service's raw send-and-receive call to the ShindengenComm interface, passing the
 * frame, timeout and label through unchanged.
 */
package com.telrazo.smartgauge

/**
 * [ShindengenComm] implementation that forwards raw frames to the owning
 * [BluetoothService]'s raw send-and-receive path.
 */
class ShindengenRawSender internal constructor(
	private val service: BluetoothService,
) : ShindengenComm
{
	// The service's nullable result is returned as it is.
	override suspend fun sendRaw(data: ByteArray, timeoutMs: Long, label: String): ByteArray? = service.sendRawAndGetResponse(
		cmd = data,
		timeoutMs = timeoutMs,
		label = label
	)
}
