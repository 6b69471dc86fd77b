/*
 * Wraps the table editor's smooth action as a no-argument function object, so a caller can trigger
 * it while the table, values and editor state stay captured in the constructor.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PanelSmoothReference(
    private val selectedCells: MutableState<Set<Pair<Int, Int>>>,
    private val table: XdfTable,
    private val values: Array<DoubleArray>,
    private val binManager: BinManager,
    private val onValueChange: (row: Int, col: Int, value: Double) -> Unit,
    private val context: Context,
    private val undoStack: MutableState<List<ByteArray>>,
    private val tableVersion: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Every captured field is passed on unchanged, in the order this call expects.
        tableEditorSmooth(
            selectedCells, table, values, binManager, onValueChange, context, undoStack,
            tableVersion
        )
    }
}
