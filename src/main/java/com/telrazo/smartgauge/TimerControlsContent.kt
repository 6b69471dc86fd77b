/*
 * Carries the same fifteen captures as TimerCardContent and forwards them in declaration order
 * to timerControlsContent when invoked with a Composer and an Int.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

class TimerControlsContent(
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
     * Only the target differs from TimerCardContent, so the two field lists must change together
     * if the content signatures do.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = timerControlsContent(gpsFix, onClose, running, ready, elapsedMs, distanceM, split60, split100, split402, topSpeed, onStart, onStop, onReset, changed1, changed2, composer as Composer, changed as Int)
}
