/*
 * Grid hit naming neither column nor row; both are always null.
 */
package com.telrazo.smartgauge

internal object CornerHit : GridHit { override val col: Int? get() = null; override val row: Int? get() = null }
