/*
 * One reading of live engine data from the ECU's live table.
 */
package com.telrazo.smartgauge

data class DirectLiveSample(
    val rpm: Int,
    val speed: Int,
    val ect: Int,
    val tps: Float,
    val battery: Float,
    val injector: Float,
    val ignition: Float,
    val map: Float,
    val mode: Int,
)
