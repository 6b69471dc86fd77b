/*
 * Holds one limiter cell's offset, original bytes, current value, bit width and formula.
 */
package com.telrazo.smartgauge

data class LimiterCell(val offset: Int, val old: ByteArray, val current: Double, val bits: Int, val formula: String, val little: Boolean)
