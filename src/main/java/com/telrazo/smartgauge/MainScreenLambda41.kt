/*
 * Carries the same fifteen captures as MainScreenLambda40 and forwards them in declaration order
 * to mainScreenFooterContent when invoked with a Composer and an Int.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

class MainScreenLambda41(
    val enabled: Boolean,
    val onClick: () -> Unit,
    val flag1: Boolean,
    val flag2: Boolean,
    val longValue: Long,
    val floatValue: Float,
    val long1: Long?,
    val long2: Long?,
    val long3: Long?,
    val intValue: Int,
    val callback1: () -> Unit,
    val callback2: () -> Unit,
    val callback3: () -> Unit,
    val intValue1: Int,
    val intValue2: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Only the target differs from MainScreenLambda40, so the two field lists must change together
     * if the content signatures do.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = mainScreenFooterContent(enabled, onClick, flag1, flag2, longValue, floatValue, long1, long2, long3, intValue, callback1, callback2, callback3, intValue1, intValue2, p1 as Composer, p2 as Int)
}
