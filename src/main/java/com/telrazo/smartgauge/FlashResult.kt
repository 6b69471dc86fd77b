/*
 * Carries whether a flash succeeded plus a message to display.
 */
package com.telrazo.smartgauge

data class FlashResult(val success: Boolean, val message: String)
