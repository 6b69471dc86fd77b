/*
 * Holds fifteen captured values and, when invoked with a Composer and an Int, passes them in
 * declaration order to mainScreenRowContent, as a composable lambda would.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

class MainScreenLambda40(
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
     * Both casts throw ClassCastException unless the caller supplies a Composer first and an Int
     * second.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = mainScreenRowContent(enabled, onClick, flag1, flag2, longValue, floatValue, long1, long2, long3, intValue, callback1, callback2, callback3, intValue1, intValue2, p1 as Composer, p2 as Int)
}
