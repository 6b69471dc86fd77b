/*
 * Accepts a table for live AFR only if it is a fuel map with non-map axes and at least two
 * breakpoints on each axis. Its rows must lie within 200 to 30000 and its columns within 0 to 100.
 */
package com.telrazo.smartgauge

internal fun supportsLiveAfr(table: XdfTable, rows: DoubleArray, cols: DoubleArray): Boolean {
    // A title containing "TPS vs RPM" replaces the check for rpm and TPS in the axis units or
    // titles.
    val combined = table.title.contains("TPS vs RPM", true)
    return !(isMapAxis(table.xAxis) || isMapAxis(table.yAxis) || rows.size <= 1 || cols.size <= 1 ||
        rows.any { it !in 200.0..30_000.0 } || cols.any { it !in 0.0..100.0 } ||
        !(table.yAxis?.units.orEmpty().contains("rpm", true) || table.yAxis?.title.orEmpty().contains("rpm", true) || combined) ||
        !(table.xAxis?.units.orEmpty().contains("%", true) || table.xAxis?.title.orEmpty().contains("TPS", true) || combined) ||
        !isFuelMap(table))
}
