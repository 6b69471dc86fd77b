/*
 * Sums live AFR readings into the map cell nearest their RPM and TPS, then turns well-sampled
 * cells into percent corrections toward a target. capture, corrections and count share one samples
 * map, which clear resets.
 */
package com.telrazo.smartgauge

import kotlin.math.abs

internal class LiveAfrSession {
    // Per (row, column) cell: summed AFR and sample count.
    private val samples = LinkedHashMap<Pair<Int, Int>, Pair<Double, Int>>()

    fun clear() {
        samples.clear()
    }

    fun capture(
        reading: AfrReading,
        now: Long,
        rows: DoubleArray,
        columns: DoubleArray,
        selection: Set<Pair<Int, Int>>,
    ) {
        val age = now - reading.time
        // Rejects readings aged negative or over 1500, a non-positive RPM, AFR outside 8 to 25, or
        // empty axes.
        if (age !in 0L until 1_501L ||
            reading.rpm <= 0 || !reading.afr.isFinite() || reading.afr !in 8.0..25.0 || !reading.tps.isFinite() ||
            rows.isEmpty() || columns.isEmpty()
        ) return
        val rpmRange = rows.min()..rows.max()
        val tpsRange = columns.min()..columns.max()
        val rpmValue = reading.rpm.toDouble()
        if (rpmValue !in rpmRange || reading.tps !in tpsRange) return
        // The nearest breakpoint wins, so with rows 1000, 2000, 3000 an RPM of 1400 lands in row
        // 0; on ties minBy keeps the first index.
        val row = rows.indices.minBy { abs(rows[it] - reading.rpm) }
        val column = columns.indices.minBy { abs(columns[it] - reading.tps) }
        val cell = row to column
        if (cell !in selection) return
        val previous = samples[cell] ?: (0.0 to 0)
        samples[cell] = previous.first + reading.afr to previous.second + 1
    }

    /**
     * Only cells with at least five samples are corrected, using their mean AFR.
     */
    fun corrections(target: Double): Map<Pair<Int, Int>, Double> = samples
        .filterValues { it.second >= 5 }
        .mapValues { (_, value) -> TuneAdjustment.afrPercent(value.first / value.second, target) }

    fun count(): Int = samples.values.sumOf(Pair<Double, Int>::second)
}
