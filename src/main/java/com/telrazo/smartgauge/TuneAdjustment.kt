/*
 * Scales correction values by a percentage and turns a measured-versus-target AFR reading into a
 * bounded percentage.
 */
package com.telrazo.smartgauge

/**
 * Calculator สำหรับ adjust ค่า correction แบบ bulk edit
 *
 * Formula `value × (1 + pct/100)`
 */
object TuneAdjustment {

    /**
     * Example: value 10 and percent 5 give 10.5.
     */
    fun percent(value: Double, percent: Double): Double {
        require(value.isFinite())
        require(percent.isFinite() && percent in -90.0..100.0)
        return value * (1.0 + percent / 100.0)
    }

    /**
     * Example: measured 18 and target 14 give about 28.6, which is clamped to 20.
     */
    fun afrPercent(measured: Double, target: Double): Double {
        require(measured.isFinite() && target.isFinite())
        require(measured in 8.0..25.0 && target in 8.0..25.0)
        // clamp ±20%
        return ((measured / target - 1.0) * 100.0).coerceIn(-20.0, 20.0)
    }
}
