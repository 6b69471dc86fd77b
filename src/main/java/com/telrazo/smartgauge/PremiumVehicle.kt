/*
 * Two-valued enum, GEAR or AUTOMATIC, with GEAR holding ordinal 0.
 */
package com.telrazo.smartgauge

enum class PremiumVehicle { GEAR, AUTOMATIC }
