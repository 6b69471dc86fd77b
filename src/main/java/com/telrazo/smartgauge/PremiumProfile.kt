/*
 * A keyed, titled profile holding fuel and ignition value lists and a colour stored as a Long.
 */
package com.telrazo.smartgauge

data class PremiumProfile(
    val key: String,
    val title: String,
    val detail: String,
    val fuel: List<Double>,
    val ignition: List<Double>,
    val color: Long,
)
