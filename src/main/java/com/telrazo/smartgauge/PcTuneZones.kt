/*
 * Places each cell of a table whose axes are engine speed and throttle position into a driving
 * zone, or finds the single cell nearest a live reading. Both entry points detect orientation the
 * same way: RPM on Y with TPS on X, or the reverse. If both match, the reverse wins. pcZoneCells
 * passes each breakpoint pair to pcTuneZone, and liveTuneCell returns a (row, column) index pair.
 */
package com.telrazo.smartgauge

import kotlin.math.abs
import kotlin.math.max

fun pcZoneCells(table: XdfTable, rows: DoubleArray, cols: DoubleArray): Map<Pair<Int, Int>, Int> {
    // && binds tighter than ||, so a title containing "TPS vs RPM" is enough on its own to select
    // this orientation, as long as neither axis is a MAP axis.
    val rpmTpsYX = (pcZoneCellsRpm(table.yAxis) && pcZoneCellsTps(table.xAxis)) ||
        table.title.contains("TPS vs RPM", ignoreCase = true) && !isMapAxis(table.xAxis) && !isMapAxis(table.yAxis)
    val rpmTpsXY = pcZoneCellsRpm(table.xAxis) && pcZoneCellsTps(table.yAxis)
    val fuelOrIgnition = tuneTableGroup(table) == "น้ำมัน" || tuneTableGroup(table) == "ไฟจุดระเบิด"
    // Zones apply only to tables in one of two tuneTableGroup groups with at least a 2x2 grid; any
    // other table yields an empty map.
    if (!fuelOrIgnition || (!rpmTpsYX && !rpmTpsXY) || rows.size < 2 || cols.size < 2) return emptyMap()
    val rpmGrid = if (rpmTpsXY) cols else rows
    val tpsGrid = if (rpmTpsXY) rows else cols
    // A single non-finite or out-of-range breakpoint rejects the whole table rather than just that
    // cell.
    if (rpmGrid.any { !it.isFinite() || it !in 0.0..30_000.0 } ||
        tpsGrid.any { !it.isFinite() || it !in 0.0..100.0 }
    ) return emptyMap()
    // Throttle treated as "full": 90 % of the highest TPS breakpoint, but never below 45 %.
    val fullTps = max(45.0, tpsGrid.max() * 0.9)
    // Keys are (row, column) indices into rows and cols. Example: a top TPS breakpoint of 100
    // gives fullTps 90, while 40 gives 36, which is raised to 45.
    return rows.indices.flatMap { row ->
        cols.indices.map { column ->
            val rpm = if (rpmTpsXY) cols[column] else rows[row]
            val tps = if (rpmTpsXY) rows[row] else cols[column]
            (row to column) to pcTuneZone(rpm, tps, fullTps)
        }
    }.toMap()
}

private fun pcZoneCellsRpm(axis: XdfAxis?): Boolean = axis?.let { "${it.title}${it.units}".contains("rpm", ignoreCase = true) } == true

private fun pcZoneCellsTps(axis: XdfAxis?): Boolean =
    !isMapAxis(axis) && axis != null && (axis.title.contains("TPS", ignoreCase = true) || axis.units.contains("%"))

fun liveTuneCell(
    table: XdfTable,
    rows: DoubleArray,
    cols: DoubleArray,
    rpmValue: Double,
    tpsValue: Double,
): Pair<Int, Int>? {
    val rpmTpsYX = (liveTuneCellRpm(table.yAxis) && liveTuneCellTps(table.xAxis)) ||
        table.title.contains("TPS vs RPM", ignoreCase = true) && !isMapAxis(table.xAxis) && !isMapAxis(table.yAxis)
    val rpmTpsXY = liveTuneCellRpm(table.xAxis) && liveTuneCellTps(table.yAxis)
    // Readings outside 0–30000 RPM or 0–100 TPS, including NaN, return null, and the non-empty
    // checks keep minBy from throwing.
    if ((!rpmTpsYX && !rpmTpsXY) || rows.isEmpty() || cols.isEmpty() ||
        rpmValue !in 0.0..30_000.0 || tpsValue !in 0.0..100.0
    ) return null
    // When both orientations match, the X=RPM layout wins, the same as in pcZoneCells.
    return if (rpmTpsXY) liveTuneCellNearest(rows, tpsValue) to liveTuneCellNearest(cols, rpmValue)
    else liveTuneCellNearest(rows, rpmValue) to liveTuneCellNearest(cols, tpsValue)
}

private fun liveTuneCellRpm(axis: XdfAxis?): Boolean = axis?.let { "${it.title}${it.units}".contains("rpm", ignoreCase = true) } == true

private fun liveTuneCellTps(axis: XdfAxis?): Boolean =
    axis != null && !isMapAxis(axis) && (axis.title.contains("TPS", ignoreCase = true) || axis.units.contains("%"))

/**
 * Ties resolve to the lower index because minBy keeps the first minimum.
 */
private fun liveTuneCellNearest(values: DoubleArray, target: Double): Int =
    values.indices.minBy { abs(values[it] - target) }

// Zones: 0 idle, 1 light cruise, 2 part load, 3 full load in the mid range, 4 everything else.
fun pcTuneZone(rpm: Double, tps: Double, fullTps: Double): Int = when {
    rpm <= 2_000.0 && tps <= 0.1 -> 0
    // This is checked before zone 1, so full throttle at 3000–3500 RPM counts as full load: rpm
    // 3200, tps 95 and fullTps 90 give 3.
    rpm in 3_000.0..6_000.0 && tps >= fullTps -> 3
    rpm <= 3_500.0 && tps <= 14.0 -> 1
    rpm <= 6_500.0 && tps < fullTps -> 2
    else -> 4
}
