/*
 * Helpers for an editable tune-table grid: clamping zoom, sizing cells and headers to fit an area,
 * selecting a whole row or column, linearly filling selected cells between their end values, and
 * deciding when a press-and-hold opens the editor. Cells are `Pair(row, column)` throughout, so
 * sets from `gridRow` and `gridColumn` can go straight into `interpolateGrid`.
 */
package com.telrazo.smartgauge

import kotlin.math.ceil
import kotlin.math.floor

const val TUNE_HOLD_TO_EDIT_MS = 5_000L

/**
 * A non-finite, zero or negative factor leaves the zoom unchanged; otherwise the product is
 * clamped, e.g. 2.0 × 1.5 = 3.0 becomes 2.5.
 */
fun tuneZoom(current: Float, factor: Float): Float =
    if (factor.isFinite() && factor > 0f) (current * factor).coerceIn(0.10f, 2.5f) else current

fun fitTuneGrid(
    width: Float,
    height: Float,
    rows: Int,
    columns: Int,
    density: Float = 0f,
): TuneGridFit {
    val safeWidth = width.coerceAtLeast(1f)
    val safeHeight = height.coerceAtLeast(1f)
    // The header width is at most 40 or 15% of the width, e.g. width 200 gives 30.
    val headerWidth = minOf(40f, safeWidth * 0.15f)
    val headerHeight = minOf(24f, safeHeight * 0.12f)
    if (density > 0f) {
        // Keep row, column, and header boundaries on one device-pixel lattice.
        val headerPxX = ceil(headerWidth * density)
        val headerPxY = ceil(headerHeight * density)
        // Headers round up and cells round down to whole pixels, e.g. width 200, density 2, 10
        // columns: header 60px, cell floor(170 × 2 / 10) = 34px, so 17 units.
        val cellPxX = floor((safeWidth - headerPxX / density) * density / columns.coerceAtLeast(1))
        val cellPxY = floor((safeHeight - headerPxY / density) * density / rows.coerceAtLeast(1))
        val headerX = headerPxX / density
        val headerY = headerPxY / density
        return TuneGridFit((cellPxX / density), cellPxY / density, headerX, headerY)
    }
    return TuneGridFit(
        cellWidth = (safeWidth - headerWidth) / columns.coerceAtLeast(1),
        cellHeight = (safeHeight - headerHeight) / rows.coerceAtLeast(1),
        headerWidth = headerWidth,
        headerHeight = headerHeight,
    )
}

fun gridRow(rows: Int, columns: Int, row: Int): Set<Pair<Int, Int>> =
    if (row !in 0 until rows) emptySet() else (0 until columns).map { row to it }.toSet()

fun gridColumn(rows: Int, columns: Int, column: Int): Set<Pair<Int, Int>> =
    if (column !in 0 until columns) emptySet() else (0 until rows).map { it to column }.toSet()

fun interpolateGrid(
    values: List<List<Double>>,
    cells: Set<Pair<Int, Int>>,
    horizontal: Boolean,
): Map<Pair<Int, Int>, Double> {
    val result = mutableMapOf<Pair<Int, Int>, Double>()
    // Cells are grouped by row when horizontal and by column otherwise. Groups with fewer than 3
    // cells are skipped. The end cells keep their values, and cells between them are set along the
    // line, e.g. 10 at column 0 and 20 at column 4 gives 12.5 at column 1.
    cells.groupBy { if (horizontal) it.first else it.second }.values.forEach { group ->
        val sorted = group.sortedBy { if (horizontal) it.second else it.first }
        if (sorted.size < 3) return@forEach
        val start = sorted.first()
        val end = sorted.last()
        val startIndex = if (horizontal) start.second else start.first
        val endIndex = if (horizontal) end.second else end.first
        val startValue = values[start.first][start.second]
        val endValue = values[end.first][end.second]
        sorted.forEach { cell ->
            val position = if (horizontal) cell.second else cell.first
            result[cell] = startValue + (endValue - startValue) * (position - startIndex) /
                (endIndex - startIndex)
        }
    }
    return result
}

/**
 * All three conditions must hold; an empty selection never opens the editor.
 */
fun shouldOpenHoldEditor(elapsedMs: Long, stationary: Boolean, selectedCount: Int): Boolean =
    elapsedMs >= TUNE_HOLD_TO_EDIT_MS && stationary && selectedCount > 0
