package com.telrazo.smartgauge

/** Auxiliary engine readouts plus this session's top speed/RPM.
 *  Every field is optional — a value that isn't reported is `NaN` (floats) / `0` (integers). */
data class CockpitAux(
    val inj: Float = Float.NaN,
    val ign: Float = Float.NaN,
    val map: Float = Float.NaN,
    val o2v: Float = Float.NaN,
    val stf: Float = Float.NaN,
    val ltf: Float = Float.NaN,
    val topSpeed: Int = 0,
    val topRpm: Int = 0,
)
