/*
 * Accepts fixes with accuracy of 0 to 50 m that are at most 5 s old, and converts speeds of 0 to
 * 300 km/h into rounded km/h.
 */
package com.telrazo.smartgauge

import kotlin.math.round

fun gpsFixUsable(accuracyM: Float, ageMs: Long): Boolean =
    accuracyM.isFinite() && accuracyM in 0f..50f && ageMs in 0..5_000

fun gpsSpeedValue(metersPerSecond: Float): Int? {
    if (!metersPerSecond.isFinite() || metersPerSecond !in 0f..83.333336f) return null
    return round(metersPerSecond * 3.6f).toInt()
}
