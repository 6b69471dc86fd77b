/*
 * Bundles named cells, cell pairs and an optional table under a keyed, titled entry marked
 * available or not.
 */
package com.telrazo.smartgauge

data class LimiterGroup(
    val key: String,
    val title: String,
    val available: Boolean,
    val reason: String = "",
    val cells: Map<String, LimiterCell> = emptyMap(),
    val pairs: List<Map<String, LimiterCell>> = emptyList(),
    val table: XdfTable? = null,
)
