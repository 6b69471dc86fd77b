/*
 * Holds cell and header widths and heights as Float sizes for a tune grid.
 */
package com.telrazo.smartgauge

data class TuneGridFit(
    val cellWidth: Float,
    val cellHeight: Float,
    val headerWidth: Float,
    val headerHeight: Float,
)
