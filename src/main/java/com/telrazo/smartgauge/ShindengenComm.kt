package com.telrazo.smartgauge

/**
 * Capability for comms backends that can send raw bytes with a caller-chosen timeout.
 */
interface ShindengenComm {
    /** Send `data` and return the reply bytes, waiting up to `timeoutMs`. */
    suspend fun sendRaw(data: ByteArray, timeoutMs: Long, label: String): ByteArray?
}
