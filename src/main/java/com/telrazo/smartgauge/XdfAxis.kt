package com.telrazo.smartgauge

/** One axis of an XDF table definition. */
data class XdfAxis(
    val title: String,
    val address: Int,
    val hasAddress: Boolean = false,
    val count: Int,
    val elementSizeBits: Int,
    val formula: String = "X",
    val units: String = "",
    val rowCount: Int = 0,
    val colCount: Int = 0,
    val linkObjectId: String = "",
    val littleEndian: Boolean = true,
    val signed: Boolean = false,
    val floatingPoint: Boolean = false,
    /** Labels of the axis entries; empty when there are none. */
    val labels: List<String> = emptyList(),
    /** Display decimals. */
    val decimals: Int = 0,
    /** Major stride in bits; `0` by default. */
    val majorStrideBits: Int = 0,
    /** Minor stride in bits; `0` by default. */
    val minorStrideBits: Int = 0,
)
