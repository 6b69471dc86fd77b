/*
 * Provides a text field for an operand and three buttons that add it to, multiply by or divide
 * into every selected cell. The operand text lives in a caller-owned MutableState, so it outlasts
 * this composable. Each recomposition parses it once, and that parsed number sets which buttons
 * are enabled and what their click applies. Every operation runs through
 * tableEditorApplyToSelection, which shares the selection, undo stack and tableVersion with the
 * other table edits.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Operand field with add / multiply / divide buttons that apply to the selected cells. */
internal class MathOpButtonsContent(
    private val mathOpValue: MutableState<String>,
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
        // Reads and writes go straight to the shared mathOpValue holder, so any typed change
        // triggers recomposition.
        var mathOpVal by mathOpValue
        // Blank text, "abc", "NaN", "Infinity" and "1e400" (which overflows to Infinity) all give
        // null, which disables every button.
        val mathVal = mathOpVal.toDoubleOrNull()?.takeIf { it.isFinite() }
        // The three buttons differ only in the transform they pass. The cell's row and column are
        // ignored here.
        val applyToSelection: ((Double, Int, Int) -> Double) -> Unit = { transform ->
            tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion, transform)
        }

        // Any text is accepted as typed. Text that does not parse only disables the buttons and is
        // never rejected.
        OutlinedTextField(
            value = mathOpVal,
            onValueChange = remember { { newValue: String -> mathOpVal = newValue } },
            label = { Text("Operand") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The !! depends on the enabled check. A click can only happen while mathVal is
            // non-null and the selection is not empty.
            OutlinedButton(
                enabled = mathVal != null && selectedCells.value.isNotEmpty(),
                onClick = { applyToSelection { old, _, _ -> old + mathVal!! } }
            ) {
                Text("+")
            }
            OutlinedButton(
                enabled = mathVal != null && selectedCells.value.isNotEmpty(),
                onClick = { applyToSelection { old, _, _ -> old * mathVal!! } }
            ) {
                Text("×")
            }
            // Zero is excluded only for division, so "0" still enables + and ×. For example, ×
            // with 0 sets every selected cell to 0.0.
            OutlinedButton(
                enabled = mathVal != null && mathVal != 0.0 && selectedCells.value.isNotEmpty(),
                onClick = { applyToSelection { old, _, _ -> old / mathVal!! } }
            ) {
                Text("÷")
            }
        }
    }

}
