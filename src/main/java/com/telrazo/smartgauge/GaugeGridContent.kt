/*
 * Captures seventeen values and replays them in field order into gaugeLayoutContent whenever the
 * object is invoked with a Composer and an Int: seven ints, nine floats and one callback.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

class GaugeGridContent(
    val rpm: Int,
    val speed: Int,
    val ect: Int,
    val tps: Float,
    val afr: Float,
    val battery: Float,
    val inj: Float,
    val ign: Float,
    val map: Float,
    val o2v: Float,
    val stf: Float,
    val ltf: Float,
    val topSpeed: Int,
    val topRpm: Int,
    val onResetTop: () -> Unit,
    val changed1: Int,
    val changed2: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments are positional, so swapping two same-typed floats would still compile but hand
     * gaugeLayoutContent the wrong values; a composer that is not a Composer or a changed that is
     * not an Int fails the cast.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = gaugeLayoutContent(rpm, speed, ect, tps, afr, battery, inj, ign, map, o2v, stf, ltf, topSpeed, topRpm, onResetTop, changed1, changed2, composer as Composer, changed as Int)
}
