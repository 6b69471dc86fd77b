/*
 * Shows the live AFR panel in the table editor and turns the per-cell percentages it reports into
 * edits of the selected cells. The table and its two axes decide whether the panel is supported. A
 * correction map from the panel goes to tableEditorApplyToSelection together with a transform,
 * which uses the same selection, undo stack and tableVersion as the other editor actions.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Live AFR panel of the table editor; corrections are applied as percentages to the selected cells. */
internal class LiveAfrPanelContent(
    private val viewModel: MainViewModel,
    private val connected: Boolean,
    private val table: XdfTable,
    private val yAxisValues: DoubleArray?,
    private val xAxisValues: DoubleArray?,
    private val selectedCells: MutableState<Set<Pair<Int, Int>>>,
    private val values: Array<DoubleArray>,
    private val binManager: BinManager,
    private val onValueChange: (Int, Int, Double) -> Unit,
    private val undoStack: MutableState<List<ByteArray>>,
    private val context: Context,
    private val tableVersion: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // The correction callback is remembered against the state holders, not against their
        // current values. It is rebuilt only when a holder or the array changes, and it reads the
        // live selection when it runs.
        LiveAfrPanel(
            viewModel = viewModel,
            isConnected = connected,
            supported = yAxisValues != null && xAxisValues != null && supportsLiveAfr(table, yAxisValues, xAxisValues),
            yAxisValues = yAxisValues,
            xAxisValues = xAxisValues,
            selectedCells = selectedCells.value,
            onApplyCorrection = remember(selectedCells, values, binManager, onValueChange, undoStack, context, tableVersion) {
                { cellCorrections: Map<Pair<Int, Int>, Double> ->
                    tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { base, row, col ->
                        val percent = cellCorrections[row to col]
                        // A selected cell with no entry in the map keeps its base value. For
                        // example, if the map holds (2,3)→5.0, only cell (2,3) becomes
                        // TuneAdjustment.percent(base, 5.0).
                        if (percent != null) TuneAdjustment.percent(base, percent) else base
                    }
                }
            }
        )
    }

}
