/*
 * Shows a decimal entry field and four buttons that apply the entered number to every selected
 * table cell by setting it, adding it, scaling by a percentage or multiplying. The class is itself
 * a composable lambda. invoke builds the UI, and each button click goes through applyOperation to
 * the tableEditor helpers. Those helpers share the caller's selection, values array, bin manager,
 * undo stack and version counter. The number comes in as its own constructor value, separate from
 * entryText. After an operation runs, the entry is closed through entryOpen.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class TableEditorContent(
    private val entryText: MutableState<String>,
    private val number: Double?,
    private val selectedCells: MutableState<Set<Pair<Int, Int>>>,
    private val values: Array<DoubleArray>,
    private val binManager: BinManager,
    private val onValueChange: (Int, Int, Double) -> Unit,
    private val undoStack: MutableState<List<ByteArray>>,
    private val context: Context,
    private val tableVersion: MutableIntState,
    private val entryOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The text is read and written only through tableEditorEntryText and
            // tableEditorSetEntryText, so entryText stays the single store for the field.
            OutlinedTextField(
                value = tableEditorEntryText(entryText),
                onValueChange = { tableEditorSetEntryText(entryText, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { TableEditorEntryLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each label is paired with an op code for applyOperation. 0 sets, 1 adds, 2
                // applies a percentage, and any other code multiplies.
                listOf(
                    "= ตั้งค่า" to 0,
                    "+ บวก/ลบ" to 1,
                    "% เปอร์เซ็นต์" to 2,
                    "× คูณ" to 3
                ).forEach { (label, op) ->
                    val onClick = remember(
                        number,
                        op,
                        selectedCells,
                        values,
                        binManager,
                        onValueChange,
                        context,
                        undoStack,
                        tableVersion
                    ) {
                        {
                            // The lambda is remembered per button and keyed on its inputs, so it
                            // is rebuilt only when one of them changes, for example a new number.
                            applyOperation(
                                number,
                                op,
                                selectedCells,
                                values,
                                binManager,
                                onValueChange,
                                context,
                                undoStack,
                                tableVersion,
                                entryOpen
                            )
                        }
                    }
                    // The button is enabled only when number is non-null and the selection is
                    // non-empty, so the null return in applyOperation is a second guard.
                    OutlinedButton(
                        onClick = onClick,
                        enabled = number != null && tableEditorSelectedCells(selectedCells).isNotEmpty(),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        TableEditorButtonLabel(label)
                    }
                }
            }
        }
    }

    private fun applyOperation(
        number: Double?,
        op: Int,
        selectedCells: MutableState<Set<Pair<Int, Int>>>,
        values: Array<DoubleArray>,
        binManager: BinManager,
        onValueChange: (Int, Int, Double) -> Unit,
        context: Context,
        undoStack: MutableState<List<ByteArray>>,
        tableVersion: MutableIntState,
        entryOpen: MutableState<Boolean>,
    ) {
        // A null number returns before anything changes, so the entry stays open.
        val n = number ?: return
        when (op) {
            // Every selected cell is set to n; with n = 5, a cell holding 12.0 becomes 5.0.
            0 -> tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { _, _, _ -> n }
            // A negative n subtracts; with n = -3, a cell holding 12.0 becomes 9.0.
            1 -> tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { v, _, _ -> v + n }
            // The percentage runs only for n from -90 to 100 inclusive. For n = 150 no cell
            // changes, but the entry still closes below.
            2 -> if (n in -90.0..100.0) tableEditorPercent(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion, n)
            else -> tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { v, _, _ -> v * n }
        }
        // The entry closes after every call that had a non-null number, whichever op was chosen.
        tableEditorSetEntryOpen(entryOpen, false)
    }
}
