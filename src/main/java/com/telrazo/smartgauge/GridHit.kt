/*
 * Exposes an optional row and column; either may be null.
 */
package com.telrazo.smartgauge

internal interface GridHit {
    val row: Int?
    val col: Int?
}
