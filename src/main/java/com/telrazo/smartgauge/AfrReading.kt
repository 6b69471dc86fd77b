/*
 * Immutable value record of one sample: rpm, tps and afr readings plus a time.
 */
package com.telrazo.smartgauge

data class AfrReading(
    val rpm: Int,
    val tps: Double,
    val afr: Double,
    val time: Long
)
