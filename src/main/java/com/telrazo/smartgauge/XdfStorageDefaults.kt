/*
 * Default storage for table elements: 8-bit, big-endian, unsigned integers.
 */
package com.telrazo.smartgauge

data class XdfStorageDefaults(
    val elementSizeBits: Int = 8,
    val littleEndian: Boolean = false,
    val signed: Boolean = false,
    val floatingPoint: Boolean = false
)
