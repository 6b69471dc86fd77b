/*
 * File-private GridHit that stands for a whole row, since col always reports null.
 */
package com.telrazo.smartgauge

internal data class RowHit(override val row: Int) : GridHit {
    override val col: Int? get() = null
}
