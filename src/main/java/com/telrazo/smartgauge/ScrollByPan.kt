/*
 * Turns a pan offset into scrolling, negated so content follows the finger: pan.x=30 scrolls
 * horizontally by -30.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset

internal suspend fun scrollByPan(vs: ScrollState, pan: Offset, hs: ScrollState) {
    vs.scrollBy(-pan.y)
    hs.scrollBy(-pan.x)
}
