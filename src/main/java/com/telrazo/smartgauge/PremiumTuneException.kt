/*
 * Subclass of IllegalArgumentException carrying a message, so IllegalArgumentException handlers
 * also catch it.
 */
package com.telrazo.smartgauge

class PremiumTuneException(message: String) : IllegalArgumentException(message)
