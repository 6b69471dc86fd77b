/*
 * Holds one accepted fix: km/h, bearing degrees, accuracy metres, fix time.
 */
package com.telrazo.smartgauge

data class GpsSnapshot(
    val speedKmh: Int,
    val headingDeg: Int,
    val accuracyM: Int,
    val elapsedRealtimeMs: Long = 0L
)
