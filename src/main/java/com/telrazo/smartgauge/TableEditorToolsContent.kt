/*
 * Renders the tool panel for an XDF table editor: a header row showing the selected-cell count and
 * a close button, then a QuickTunePanel wired to the current selection. The class is itself a
 * composable function, so callers can pass an instance wherever a content lambda is expected. All
 * edits go through shared state holders. selectedCells drives what is shown and edited, and the
 * undo stack is read for canUndo. tableVersion is passed to every edit helper along with
 * binManager and onValueChange. The math and live AFR sub-panels are built from the same holders, so
 * they act on the same selection.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only references, and every MutableState it receives is owned by the caller, so writes made
 * here to the selection or to toolsVisible are seen by the rest of the screen.
 */
internal class TableEditorToolsContent(
    private val table: XdfTable,
    private val binManager: BinManager,
    private val selectedCells: MutableState<Set<Pair<Int, Int>>>,
    private val values: Array<DoubleArray>,
    private val onValueChange: (Int, Int, Double) -> Unit,
    private val undoStack: MutableState<List<ByteArray>>,
    private val context: Context,
    private val tableVersion: MutableIntState,
    private val toolsVisible: MutableState<Boolean>,
    private val mathOpValue: MutableState<String>,
    private val viewModel: MainViewModel,
    private val connected: Boolean,
    private val yAxisValues: DoubleArray?,
    private val xAxisValues: DoubleArray?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The count comes from selectedCells.value, so the header recomposes whenever
                    // the selection set changes; weight(1f) pushes the button to the end of the
                    // row.
                    Text(
                        text = "เครื่องมือ • ${selectedCells.value.size} ช่อง",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Closes the tools by setting the shared toolsVisible flag to false; the
                    // caller decides what hiding means.
                    TextButton(onClick = { toolsVisible.value = false }) { Text("ปิด") }
                }

                // Keying on table and binManager discards every remembered lambda below when
                // either one changes, so the callbacks never keep a stale table or bin.
                key(table, binManager) {
                // Each (row, column) pair must lie inside values, or the lookup throws; the order
                // of the list follows the set's iteration order.
                val selectedValues = selectedCells.value.map { (r, c) -> values[r][c] }
                // True for 2D maps whose title mentions fuel or injection
                val isFuelTable = table.rows > 1 && table.columns > 1 &&
                    listOf("fuel", "น้ำมัน", "เชื้อเพลิง", "injection")
                        .any { table.title.contains(it, ignoreCase = true) }
                // Remembered against the state holders themselves, not their contents, so the
                // lambda stays the same object across recompositions and reads the current values
                // when it is called.
                val onPercentApply: (Double) -> Unit = remember(
                    selectedCells, values, binManager, onValueChange,
                    undoStack, context, tableVersion
                ) { { pct: Double -> tableEditorPercent(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion, pct) } }
                // The transform ignores its three arguments, so every selected cell receives the
                // same number. For example, three cells holding 10, 12 and 14 all become 11 after
                // applying 11.
                val onApplyValue: (Double) -> Unit = remember(
                    selectedCells, values, binManager, onValueChange,
                    undoStack, context, tableVersion
                ) { { newVal: Double -> tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { _, _, _ -> newVal } } }
                val onUndo: () -> Unit = remember(undoStack, binManager, tableVersion) {
                    { tableEditorUndo(binManager, undoStack, tableVersion) }
                }
                // Reading .value during composition subscribes this block to the undo stack, so
                // canUndo turns true as soon as the stack becomes non-empty.
                val canUndo = undoStack.value.isNotEmpty()
                val onSelectAll: () -> Unit = remember(selectedCells, table) {
                    { selectedCells.value = allCells(table) }
                }
                val onClearSelection: () -> Unit = remember(selectedCells) {
                    { selectedCells.value = emptySet() }
                }
                // Not remembered, so a fresh content object is built on every recomposition of
                // this keyed block.
                val mathContent = MathOpButtonsContent(
                    mathOpValue = mathOpValue, selectedCells = selectedCells,
                    values = values, binManager = binManager, onValueChange = onValueChange,
                    undoStack = undoStack, context = context, tableVersion = tableVersion
                )
                val liveAfrContent = LiveAfrPanelContent(
                    viewModel = viewModel, connected = connected,
                    table = table, yAxisValues = yAxisValues, xAxisValues = xAxisValues,
                    selectedCells = selectedCells, values = values,
                    binManager = binManager, onValueChange = onValueChange,
                    undoStack = undoStack, context = context, tableVersion = tableVersion
                )
                QuickTunePanel(
                    selection = selectedValues,
                    isFuelTable = isFuelTable,
                    onPercent = onPercentApply,
                    onAbsolute = onApplyValue,
                    onUndo = onUndo,
                    undoEnabled = canUndo,
                    onAll = onSelectAll,
                    onClear = onClearSelection,
                    pcToolsContent = { mathContent() },
                    autoAfrContent = { liveAfrContent() }
                )
                }
            }
        }
}
