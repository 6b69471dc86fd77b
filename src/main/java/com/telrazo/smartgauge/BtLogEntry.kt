/*
 * One logged Bluetooth message of a given type, timestamped at creation by default.
 */
package com.telrazo.smartgauge

data class BtLogEntry(
    val type: LogType,
    val data: String,
    val timestamp: Long = System.currentTimeMillis()
)
