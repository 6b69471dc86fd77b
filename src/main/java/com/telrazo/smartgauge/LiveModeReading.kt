/*
 * Holds the decoded mode value, the raw byte if one was used, and its source path.
 */
package com.telrazo.smartgauge

data class LiveModeReading(
    val value: Int,
    val raw: Int?,
    val source: String
)
