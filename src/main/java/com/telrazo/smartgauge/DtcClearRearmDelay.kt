/*
 * Returns a two-second rearm delay after any failed clear attempt, otherwise zero.
 */
package com.telrazo.smartgauge

fun dtcClearRearmDelayMs(failedAttempt: Int): Long = if (failedAttempt > 0) 2_000L else 0L
