/*
 * Pairs one vehicle with the list of targets chosen for it.
 */
package com.telrazo.smartgauge

data class PremiumSelection(val vehicle: PremiumVehicle, val targets: List<PremiumTarget>)

/** The table set that detection gives: the same selection. */
typealias DetectedTableSet = PremiumSelection
