/*
 * Waits for any pending poll job, reads the ECU flash counter, and publishes the count and status
 * text as flash-count state.
 */
package com.telrazo.smartgauge

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun BluetoothService.readFlashCount(
    poll: Job?,
    family: String,
    id: ByteArray
) {
    try {
        // A null job skips the wait. Otherwise the read starts after polling ends.
        poll?.join()

        val shindengenHandshake = family == "shindengen"
        val value = counterRead(useShindengenHandshake = shindengenHandshake)

        // The id is kept only when a count was read. A failed read clears it.
        counterExpectedId = if (value != null) {
            id
        } else {
            null
        }

        val status = when {
            value != null ->
                "$family • จำนวนแฟลช $value ครั้ง"

            else ->
                "ECU ไม่ตอบจำนวนแฟลชที่ตรวจสอบได้ • ยังรีเซ็ตไม่ได้"
        }

        _flashCountState.value = FlashCountState(status = status, count = value)
    } catch (error: Exception) {
        _flashCountState.value = FlashCountState(
            status = "อ่านไม่ได้: ${error.message}"
        )
    } finally {
        // This is skipped after cancellation, so live polling is not restarted.
        if (currentCoroutineContext().isActive) {
            startDirectLivePolling()
        }
    }
}
