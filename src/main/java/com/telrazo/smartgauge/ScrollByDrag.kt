/*
 * Turns a drag offset into scrolling, negated so content moves with the pointer: drag.y=-20
 * scrolls vertically by 20.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset

internal suspend fun scrollByDrag(vs: ScrollState, drag: Offset, hs: ScrollState) {
    vs.scrollBy(-drag.y)
    hs.scrollBy(-drag.x)
}
