/*
 * Private GridHit implementation that carries only a row and column index.
 */
package com.telrazo.smartgauge

internal data class CellHit(override val row: Int, override val col: Int) : GridHit
