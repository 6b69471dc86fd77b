/*
 * Value type grouping label, value text, unit, fraction, max and code; CockpitLayouts builds it
 * and CockpitPainter draws it.
 */
package com.telrazo.smartgauge

data class Reading(
    val label: String, val value: String, val unit: String,
    val fraction: Float, val max: Int, val code: String
)
