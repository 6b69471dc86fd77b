/*
 * A flag entry with id, title, address, element size in bits and mask.
 */
package com.telrazo.smartgauge

data class XdfFlag(val id: String, val title: String, val address: Int, val elementSizeBits: Int, val mask: Int)
