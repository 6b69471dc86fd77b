/*
 * Runs the table's pointer-input loop by handing every gesture to awaitTableGesture, together with
 * the cell values, both scroll states and the shared Compose state for selection, focus, zoom,
 * taps and text entry. Because that state lives outside this function, what one gesture changes is
 * visible to the next and to the composable reading it.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal suspend fun tableGestures(scope: PointerInputScope, density: Density, coroutineScope: CoroutineScope, values: Array<DoubleArray>, edgePx: Float, hs: ScrollState, vs: ScrollState, table: XdfTable, hwPx: State<Float>, hhPx: State<Float>, cwPx: State<Float>, chPx: State<Float>, panMode: MutableState<Boolean>, selectedCells: MutableState<Set<Pair<Int, Int>>>, focusCell: MutableState<Pair<Int, Int>?>, fitWhole: MutableState<Boolean>, zoom: MutableFloatState, lastTapCell: MutableState<Pair<Int, Int>?>, lastTapAt: MutableLongState, integerTable: Boolean, entryText: MutableState<String>, entryOpen: MutableState<Boolean>) {
    // awaitEachGesture starts the handler again after each gesture ends, so taps, drags and pans
    // are handled one gesture at a time.
    scope.awaitEachGesture(awaitTableGesture(density, coroutineScope, values, edgePx, hs, vs, table, hwPx, hhPx, cwPx, chPx, panMode, selectedCells, focusCell, fitWhole, zoom, lastTapCell, lastTapAt, integerTable, entryText, entryOpen))
}
