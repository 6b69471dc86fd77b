/*
 * Holds fifteen captured values and, when invoked with a Composer and an Int, passes them in
 * declaration order to timerCardContent, as a composable lambda would.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

class TimerCardContent(
    val gpsFix: Boolean,
    val onClose: () -> Unit,
    val running: Boolean,
    val ready: Boolean,
    val elapsedMs: Long,
    val distanceM: Float,
    val split60: Long?,
    val split100: Long?,
    val split402: Long?,
    val topSpeed: Int,
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val onReset: () -> Unit,
    val changed1: Int,
    val changed2: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw ClassCastException unless the caller supplies a Composer first and an Int
     * second.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = timerCardContent(gpsFix, onClose, running, ready, elapsedMs, distanceM, split60, split100, split402, topSpeed, onStart, onStop, onReset, changed1, changed2, composer as Composer, changed as Int)
}
