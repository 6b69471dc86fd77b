/*
 * Wraps the table editor's interpolate action as a function object taking one Boolean, so a caller
 * can trigger it while the editor state stays captured in the constructor.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PanelInterpolateReference(
    private val values: Array<DoubleArray>,
    private val selectedCells: MutableState<Set<Pair<Int, Int>>>,
    private val binManager: BinManager,
    private val onValueChange: (row: Int, col: Int, value: Double) -> Unit,
    private val context: Context,
    private val undoStack: MutableState<List<ByteArray>>,
    private val tableVersion: MutableIntState
) : (Boolean) -> Unit {
    override fun invoke(horizontal: Boolean) {
        // Each captured field is passed on unchanged, and the Boolean argument goes last as the
        // horizontal flag.
        tableEditorInterpolate(
            values, selectedCells, binManager, onValueChange, context, undoStack, tableVersion,
            horizontal
        )
    }
}
