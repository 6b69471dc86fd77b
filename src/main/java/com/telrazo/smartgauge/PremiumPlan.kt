/*
 * Groups byte changes with tables, each paired with an Int, and with limiter summary lines.
 */
package com.telrazo.smartgauge

data class PremiumPlan(
    val changes: List<ByteChange>,
    val tableSummary: List<Pair<XdfTable, Int>>,
    val limiterSummary: List<String>,
)
