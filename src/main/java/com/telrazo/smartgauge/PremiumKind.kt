/*
 * Distinguishes the two premium categories, fuel and ignition.
 */
package com.telrazo.smartgauge

enum class PremiumKind { FUEL, IGNITION }
