/*
 * Captures seventeen values and replays them in field order into gaugeLayoutContent whenever the
 * object is invoked with a Composer and an Int: seven ints, nine floats and one callback.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

class GaugeLayoutLambda47(
    val intValue0: Int,
    val intValue1: Int,
    val intValue2: Int,
    val floatValue3: Float,
    val floatValue4: Float,
    val floatValue5: Float,
    val floatValue6: Float,
    val floatValue7: Float,
    val floatValue8: Float,
    val floatValue9: Float,
    val floatValue10: Float,
    val floatValue11: Float,
    val intValue12: Int,
    val intValue13: Int,
    val callback14: () -> Unit,
    val intValue15: Int,
    val intValue16: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments are positional, so swapping two same-typed floats would still compile but hand
     * gaugeLayoutContent the wrong values; a non-Composer p1 or non-Int p2 fails the cast.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = gaugeLayoutContent(intValue0, intValue1, intValue2, floatValue3, floatValue4, floatValue5, floatValue6, floatValue7, floatValue8, floatValue9, floatValue10, floatValue11, intValue12, intValue13, callback14, intValue15, intValue16, p1 as Composer, p2 as Int)
}
