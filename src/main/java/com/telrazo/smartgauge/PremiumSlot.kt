/*
 * A labelled, titled slot tied to one premium kind, fuel or ignition.
 */
package com.telrazo.smartgauge

data class PremiumSlot(val label: String, val title: String, val kind: PremiumKind)
