/*
 * Vehicle identity: a cleaned id and the part looked up from it.
 */
package com.telrazo.smartgauge

data class ConnectedVehicleIdentity(
    val id: String?,
    val part: String?,
)
