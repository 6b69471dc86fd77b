/*
 * Defines exactly two log kinds, TX and RX.
 */
package com.telrazo.smartgauge

enum class LogType { TX, RX }
