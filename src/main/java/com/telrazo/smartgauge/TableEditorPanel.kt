/*
 * Hosts the grid editor for one XdfTable, holding its UI state: a version counter, undo snapshots,
 * the selected cells, the focused cell, the value-entry text and the paste preview. Most of this
 * state is keyed to the table, so it starts fresh when a different table is shown. The panel
 * lambda reads this state together with the current values and hands statistics and tool callbacks
 * to PcEditPanel.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
private fun TableEditor(
    table: XdfTable,
    binManager: BinManager,
    values: Array<DoubleArray>,
    onValueChange: (row: Int, col: Int, value: Double) -> Unit,
    viewModel: MainViewModel,
) {
    var tableVersion by remember(table) { mutableIntStateOf(0) }
    // Reading the counter during composition subscribes this composable to it, so bumping
    // tableVersion forces a redraw.
    tableVersion
    var toolsVisible by remember { mutableStateOf(true) }
    // With no increment the step is 1.0, so a nudge with direction -1 subtracts 1.0 from each
    // selected cell.
    val step      = table.increment ?: 1.0
    var undoStack by remember(table) { mutableStateOf<List<ByteArray>>(emptyList()) }
    var selectedCells by remember(table) { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    // The focus cell is saved as a two-number list so it survives recreation. Malformed saved data
    // restores as null, meaning no focus.
    var focusCell by rememberSaveable(
        table.row, table.col,
        saver = Saver(
            save = { cell -> cell?.let { listOf(it.first, it.second) } },
            restore = { raw ->
                val parts = raw as? List<*> ?: return@Saver null
                if (parts.size != 2 || parts[0] !is Number || parts[1] !is Number) return@Saver null
                (parts[0] as Number).toInt() to (parts[1] as Number).toInt()
            }
        )
    ) { mutableStateOf<Pair<Int, Int>?>(null) }
    var entryText by rememberSaveable(table.row, table.col) { mutableStateOf("") }
    var entryOpen by rememberSaveable(table.row, table.col) { mutableStateOf(false) }
    // Unlike the table-keyed state, this preview is remembered without keys, so a change of table
    // alone does not clear it.
    var pastePreview by remember { mutableStateOf<Map<Pair<Int, Int>, Double>?>(null) }

    // Edit panel showing selection statistics and the selection / value tools.
    val panel: @Composable (Modifier, Boolean) -> Unit = { mod, compact ->
        val selectedValues = selectedCells.map { (row, col) -> values[row][col] }
        PcEditPanel(
            mod,
            compact,
            selectedCells.size,
            selectedValues.minOrNull(),
            selectedValues.takeIf { it.isNotEmpty() }?.average(),
            selectedValues.maxOrNull(),
            ::fmt,
            if (selectedCells.isEmpty()) "" else {
                // The range label spans the smallest and largest selected row and column. Cells
                // (2,1) and (4,3) give rows 2–4 and columns 1–3, looked up in the axis values.
                val rows = selectedCells.map { it.first }
                val cols = selectedCells.map { it.second }
                "$yTitle ${axisFmt(yAxisValues[rows.min()])}–${axisFmt(yAxisValues[rows.max()])} · " +
                    "$xTitle ${axisFmt(xAxisValues[cols.min()])}–${axisFmt(xAxisValues[cols.max()])}"
            },
            stepLabel,
            ::setSelectionTo,
            { direction -> applyToSelection { value, _, _ -> value + direction * step } },
            {
                // The entry box opens prefilled with the focused cell's formatted value, or empty
                // when no cell is focused.
                entryText = focusCell?.let { fmt(values[it.first][it.second]) } ?: ""
                entryOpen = true
            },
            ::scaleSelection,
            ::interpolateSelection,
            { copyCells(false) },
            clipboard != null,
            { preparePaste() },
            {
                // Row selection uses the focused cell's row and does nothing when no cell is
                // focused.
                focusCell?.let { selectedCells = gridRow(table.rows, table.columns, it.first) }
            },
            {
                focusCell?.let { selectedCells = gridColumn(table.rows, table.columns, it.second) }
            },
            { selectedCells = allCells() },
            { selectedCells = emptySet() },
            { toolsVisible = true },
        )
    }
}
