/*
 * When fit-whole mode is on, returns both scroll positions to the origin; otherwise does nothing.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun resetScrollIfFitWhole(vs: ScrollState, hs: ScrollState, fitWhole: MutableState<Boolean>) {
    if (!fitWhole.value) return
    vs.scrollTo(0)
    hs.scrollTo(0)
}
