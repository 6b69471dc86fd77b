/*
 * Records the bytes replaced at an offset, keeping both the old and the new contents.
 */
package com.telrazo.smartgauge

data class ByteChange(val offset: Int, val old: ByteArray, val new: ByteArray)
