/*
 * The flash-count read as the screens show it: a status line, the count once one was read, whether
 * a read is running, and whether a count still waits to be verified.
 */
package com.telrazo.smartgauge

data class FlashCountState(
    val status: String,
    val count: Int? = null,
    val busy: Boolean = false,
    val awaitingVerification: Boolean = false
)
