/*
 * Holds copied cells whose keys are shifted so that the selection's top-left becomes (0,0).
 */
package com.telrazo.smartgauge

data class TuneClipboard(
    val source: String,
    val rows: Int,
    val columns: Int,
    val cells: Map<Pair<Int, Int>, Double>,      // normalized to top-left origin
    val wholeTable: Boolean,
)
