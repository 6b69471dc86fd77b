/*
 * Grid hit that names only a column; its row is null.
 */
package com.telrazo.smartgauge

internal data class ColHit(override val col: Int) : GridHit { override val row: Int? get() = null }
