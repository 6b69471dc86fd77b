/*
 * Scrolls by raw deltas, horizontal then vertical, with no sign flip unlike the pan and drag
 * helpers.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollByDelta(hs: ScrollState, ex: Float, vs: ScrollState, ey: Float) {
    hs.scrollBy(ex); vs.scrollBy(ey)
}
