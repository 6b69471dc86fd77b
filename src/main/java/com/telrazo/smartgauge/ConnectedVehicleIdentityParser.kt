/*
 * Builds a vehicle identity from the reported text's first word.
 */
package com.telrazo.smartgauge

import java.util.Locale

fun connectedVehicleIdentity(reported: String): ConnectedVehicleIdentity {
    val cleanId = reported.substringBefore(' ')
        .uppercase(Locale.ROOT)
        .takeIf { it.matches(Regex("")) && it != "0".repeat(10) && it != "F".repeat(10) }
    return ConnectedVehicleIdentity(
        id = cleanId,
        part = cleanId?.let(EcmIdLookup::lookupExactModel),
    )
}
