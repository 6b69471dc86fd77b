/*
 * Runs the send step, then loops over JSON messages from the service's response channel and returns
 * the first one the predicate accepts within timeoutMs, throwing on OTA error events.
 */
package com.telrazo.smartgauge

import java.io.IOException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun BluetoothService.awaitOtaResponse(
	send: suspend () -> Unit,
	predicate: (JSONObject) -> Boolean,
	timeoutMs: Long = 10000,
): JSONObject
{
	send()
	return withTimeout(timeoutMs) { awaitOtaReply(predicate) }
}

private suspend fun BluetoothService.awaitOtaReply(predicate: (JSONObject) -> Boolean): JSONObject
{
	while (true)
	{
		val response = responseChannel.receive()

		// This check runs before the predicate, so an OTA error event always throws, even if the
		// predicate would have accepted it.
		if (response.optString("action") == "ota" && response.optString("event") == "error")
		{
			throw IOException(response.optString("message", "OTA failed"))
		}

		if (predicate(response))
		{
			return response
		}
	}
}
