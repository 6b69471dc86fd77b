/*
 * File-private value type grouping label, value text, unit, fraction, max and code.
 */
package com.telrazo.smartgauge

private data class Reading(
    val label: String, val value: String, val unit: String,
    val fraction: Float, val max: Int, val code: String
)
