/*
 * Bundles one XdfTable with its PremiumKind as a single immutable value.
 */
package com.telrazo.smartgauge

data class PremiumTarget(
    val table: XdfTable,
    val kind: PremiumKind
)
