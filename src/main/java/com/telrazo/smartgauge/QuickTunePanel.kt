/*
 * Builds a Compose panel for applying percentage or absolute edits to a caller-held selection of
 * cell values, with a confirmation step before any edit happens. A fixed-width sidebar switches
 * among four modes and also shows select-all, clear and undo buttons whose actions belong to the
 * caller. The right-hand column draws whichever mode is chosen. Edit buttons never change values
 * directly: they store a pending (isAbsolute, value) pair, and the dialog at the end of
 * QuickTunePanel calls onAbsolute or onPercent only when the user confirms.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads selection only for its size, its first element and whether it is empty, and never changes
 * it; all changes go out through the callbacks.
 */
@Composable
fun QuickTunePanel(
    selection: List<Double>,
    isFuelTable: Boolean,
    onPercent: (Double) -> Unit,
    onAbsolute: (Double) -> Unit,
    onUndo: () -> Unit,
    undoEnabled: Boolean,
    onAll: () -> Unit,
    onClear: () -> Unit,
    pcToolsContent: @Composable () -> Unit,
    autoAfrContent: @Composable () -> Unit,
) {
    var selectedMode by remember { mutableIntStateOf(0) } // 0 จูนง่าย · 1 เปอร์เซ็นต์ · 2 Auto AFR · 3 เครื่องมือแบบ PC
    // One text field state backs both mode 0's direct-value field and mode 1's percent field, so
    // text typed in one mode is still there after switching to the other.
    var absoluteText by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf<Pair<Boolean, Double>?>(null) } // (isAbsolute, value)

    // Null means the field holds nothing usable, either because it fails to parse or because it
    // parses to a non-finite value, and this disables both apply buttons.
    val absoluteValue = absoluteText.toDoubleOrNull()?.takeIf { it.isFinite() }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ── แถบเลือกโหมด ──
        Column(
            modifier = Modifier.width(160.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The list index is the mode number stored in selectedMode, so the order here must
            // match the branches of the when below.
            listOf("จูนง่าย", "เปอร์เซ็นต์", "Auto AFR", "เครื่องมือแบบ PC").forEachIndexed { idx, tab ->
                FilledTonalButton(
                    onClick = { selectedMode = idx },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = if (idx == selectedMode) Color(0xFF294A60) else Color(0xFF182A3D),
                    ),
                ) {
                    // The active mode gets both a lighter container and a highlighted label
                    // colour, so it is marked twice.
                    Text(tab, color = if (idx == selectedMode) Color(0xFFFFD274) else Color(0xFFB5C3D7), fontSize = 16.sp)
                }
            }
            TextButton(onClick = onAll, modifier = Modifier.fillMaxWidth()) { Text("เลือกทั้งหมด") }
            TextButton(onClick = onClear, modifier = Modifier.fillMaxWidth()) { Text("ล้างทั้งหมด") }
            // Whether undo is possible is decided entirely by the caller through undoEnabled.
            OutlinedButton(
                onClick = onUndo,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = undoEnabled,
            ) { Text("ย้อนกลับ") }
        }

        // weight(1f) gives this column all the width left after the 160 dp sidebar and the 20 dp
        // spacing.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (selectedMode) {
                0 -> {
                    Text("เพิ่ม / ลดจากค่าที่เลือก", color = Color(0xFFB8C7DB), fontSize = 16.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each step is queued as a percent edit (isAbsolute = false). The label
                        // adds "+" only for positive values, and the minus sign comes from toInt,
                        // so -3.0 shows as "-3%" and 1.0 as "+1%".
                        listOf(-3.0, -1.0, 1.0, 3.0).forEach { p ->
                            OutlinedButton(
                                onClick = { pending = false to p },
                                modifier = Modifier.weight(1f).height(52.dp),
                                enabled = selection.isNotEmpty(),
                                contentPadding = PaddingValues(0.dp),
                            ) { Text("${if (p > 0) "+" else ""}${p.toInt()}%", fontSize = 19.sp) }
                        }
                    }
                    TuneInput(
                        text = absoluteText,
                        onValueChange = { absoluteText = it },
                        label = "ใส่ค่าตรง ๆ",
                    )
                    // The !! relies on the enabled rule below: the button can only be clicked
                    // while absoluteValue is non-null and the selection is not empty.
                    Button(
                        onClick = { pending = true to absoluteValue!! },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = selection.isNotEmpty() && absoluteValue != null,
                    ) { Text("ใช้ค่าตรง") }
                }
                1 -> {
                    TuneInput(
                        text = absoluteText,
                        onValueChange = { absoluteText = it },
                        label = "เปอร์เซ็นต์ เช่น 3 หรือ -3",
                    )
                    Text("+ เพิ่มค่า  ·  − ลดค่า\nใช้กับช่องที่เลือกเท่านั้น", color = Color(0xFFB8C7DB), fontSize = 14.sp)
                    // Mode 1 queues the same parsed number as a percent edit, and it stays enabled
                    // only for values from -90 to 100 inclusive; for example, -95 or 150 disable
                    // the button.
                    Button(
                        onClick = { pending = false to absoluteValue!! },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = selection.isNotEmpty() && absoluteValue != null &&
                            absoluteValue in -90.0..100.0,
                    ) { Text("ใช้ค่าเปอร์เซ็นต์") }
                }
                // Modes 2 and 3 only render caller-supplied slots, so the panel keeps no state for
                // them.
                2 -> autoAfrContent()
                3 -> pcToolsContent()
            }
            // The footer is outside the when, so it shows in every mode.
            Text(
                "ปรับในไฟล์ก่อน • บันทึกหรือเขียน ECU แยกต่างหาก",
                color = Color(0xFF97A5BA),
                fontSize = 12.sp,
            )
        }
    }

    // The dialog exists only while pending is non-null. Confirming, cancelling or dismissing all
    // set pending back to null, and only confirming calls a callback.
    pending?.let { (isAbsolute, value) ->
        // แสดงการเปลี่ยนช่องแรกเป็นตัวอย่าง
        val firstCell = selection.firstOrNull()
        val preview =
            if (firstCell != null) {
                // For an absolute edit the preview is just the new value. For a percent edit it
                // comes from TuneAdjustment.percent applied to the first cell.
                if (isAbsolute) value else TuneAdjustment.percent(firstCell, value)
            } else {
                null
            }
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(onClick = {
                    if (isAbsolute) onAbsolute(value) else onPercent(value)
                    pending = null
                }) { Text("ตกลง") }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("ยกเลิก") }
            },
            title = { Text("ยืนยันการแก้ไข") },
            text = {
                Column {
                    // Percent edits show with a sign and two decimals, so 3.0 becomes "+3.00%";
                    // absolute edits show a fixed label instead of the number.
                    Text("${selection.size} ช่อง · ${if (isAbsolute) "กำหนดค่าใหม่" else "%+.2f%%".format(value)}")
                    // With an empty selection, firstCell is null and the preview line is left out,
                    // for example an absolute 14.7 over a first cell of 14.2 reads "14.200 →
                    // 14.700".
                    if (firstCell != null && preview != null) {
                        Text(
                            "ตัวอย่างช่องแรก\n%.3f → %.3f".format(firstCell, preview),
                        )
                    }
                    Text("แก้เฉพาะไฟล์ที่เปิดอยู่ ยังไม่เขียน ECU", fontSize = 12.sp)
                }
            },
        )
    }
}

/**
 * Shares the single-line field style for both modes. The decimal keyboard only hints at the input
 * type, so numeric checks are left to the caller parsing the text.
 */
@Composable
private fun TuneInput(text: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = Color.White, fontSize = 22.sp),
        label = { Text(label, fontSize = 14.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}
