/*
 * Describes a table in a binary image and maps cell indexes to byte addresses, with stride
 * overrides clamped so columns and rows never overlap.
 */
package com.telrazo.smartgauge

data class XdfTable(
    val id: String,
    val title: String,
    val address: Int,
    val rows: Int,
    val columns: Int,
    val elementSizeBits: Int,
    val xAxis: XdfAxis? = null,
    val yAxis: XdfAxis? = null,
    val formula: String = "X",
    val littleEndian: Boolean = true,
    val signed: Boolean = false,
    val floatingPoint: Boolean = false,
    val decimals: Int = 0,
    val majorStrideBits: Int = 0,
    val minorStrideBits: Int = 0,
    /** The XDF category of the table (CATEGORYMEM), and its name; blank when the file gives none. */
    val categoryMem: String = "",
    val categoryName: String = "",
    /** Step of one ± nudge in the editor; null means 1. */
    val increment: Double? = null,
) {
    /**
     * Integer division drops leftover bits, so a 12-bit element counts as one byte.
     */
    private val elementBytes: Int get() = elementSizeBits / 8

    // Column step: prefer MajorStride (bytes = bits/8), fall back to element size
    private val columnStride: Int
        get() = if (majorStrideBits > 0) maxOf(elementBytes, majorStrideBits / 8) else elementBytes

    // Row step: prefer MinorStride (bytes = bits/8), fall back to columns × columnStride (contiguous)
    private val rowStride: Int
        get() = if (minorStrideBits > 0) maxOf(columns * columnStride, minorStrideBits / 8)
                else columns * columnStride

    /**
     * Rows and columns are each a fixed step apart: with 4 columns of 16-bit cells and no strides,
     * rowStride is 8, so cell (1,2) sits at address + 12.
     */
    fun cellOffset(row: Int, col: Int): Int {
        return address + (row * rowStride) + (col * columnStride)
    }
}
