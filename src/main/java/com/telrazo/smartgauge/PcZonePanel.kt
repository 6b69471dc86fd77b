/*
 * Lets the user shift groups of table cells by a percentage, one group per zone. The `zones` map
 * puts each cell (row, column) into one of five zones. Each zone holds an offset, changed in 0.5
 * steps within ±10. Confirming sends `apply` a map from each affected cell to its zone's offset,
 * leaving out zones set to zero. `PcZonePanel` shows this as a modal dialog that closes after
 * applying. `PcEasyTuneDock` is a side panel that resets the offsets after applying. Both pass a
 * zone's cells to `select` when its name is tapped.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Index 0..4 here matches the zone index stored as values in `zones`, the slot in `zoneValues`,
 * and the entry in `pcZoneColors`.
 */
val pcZoneNames = listOf("เดินเบา", "ต้น", "กลาง", "ช่วงหนา", "ปลาย")
/**
 * These are ARGB Long values, turned into colours by `Color(Long)` in the dock.
 */
val pcZoneColors = listOf(0xFFFACC15, 0xFF34D399, 0xFF38BDF8, 0xFFC084FC, 0xFFFB7185)

// zones maps each cell (row, column) to its PC zone index; each zone gets a percent trim
@Composable
fun PcZonePanel(
    zones: Map<Pair<Int, Int>, Int>,
    close: () -> Unit,
    select: (Set<Pair<Int, Int>>) -> Unit,
    apply: (Map<Pair<Int, Int>, Double>) -> Unit
) {
    // Holds one offset per zone in percent. It survives recomposition but is not keyed on `zones`,
    // so a new zones map keeps the old offsets.
    val zoneValues = remember { mutableStateListOf(0f, 0f, 0f, 0f, 0f) }
    var confirm by remember { mutableStateOf(false) }
    // This is rebuilt on every recomposition. For example, zones {(0,0)→1, (0,1)→2} with
    // `zoneValues[1]` = 1.5 and `zoneValues[2]` = 0 gives {(0,0)→1.5}.
    val changeMap = zones.filterValues { zoneValues[it] != 0f }.mapValues { zoneValues[it.value].toDouble() }

    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = RoundedCornerShape(10.dp)) {
            Column(Modifier.padding(12.dp)) {
                pcZoneNames.forEachIndexed { index, name ->
                    val cells = zones.filterValues { it == index }.keys
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label shows the zone's cell count, and selecting is disabled when
                        // the zone has no cells.
                        TextButton(onClick = { select(cells) }, enabled = cells.isNotEmpty()) { Text("$name (${cells.size})") }
                        // Steps are always multiples of 0.5, so the clamp hits −10 exactly after
                        // 20 presses from zero.
                        TextButton(onClick = { zoneValues[index] = (zoneValues[index] - 0.5f).coerceAtLeast(-10f) }) { Text("-") }
                        // The `+` flag always prints a sign, so zero shows as "+0.0%".
                        Text("${"%+.1f".format(zoneValues[index])}%")
                        TextButton(onClick = { zoneValues[index] = (zoneValues[index] + 0.5f).coerceAtMost(10f) }) { Text("+") }
                    }
                }
                Row {
                    TextButton(onClick = close) { Text("ปิด") }
                    // This stays disabled until some zone that owns cells has a nonzero offset.
                    Button(onClick = { confirm = true }, enabled = changeMap.isNotEmpty()) { Text("ยืนยัน") }
                }
            }
        }
    }
    // The confirmation is drawn outside `Dialog`. Its confirm button calls `apply` with the
    // current `changeMap`, then hides itself and closes the panel.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { apply(changeMap); confirm = false; close() }) { Text("ยืนยัน") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("ยกเลิก") } },
            title = { Text("ยืนยันแบบ PC?") },
            text = {
                Text(pcZoneNames.indices.filter { zoneValues[it] != 0f }.joinToString("\n") {
                    "${pcZoneNames[it]}: %+.1f%%".format(zoneValues[it])
                } + "\n${changeMap.size} ช่อง • ยังไม่เขียน ECU")
            }
        )
    }
}

@Composable
fun PcEasyTuneDock(
    zones: Map<Pair<Int, Int>, Int>,
    select: (Set<Pair<Int, Int>>) -> Unit,
    apply: (Map<Pair<Int, Int>, Double>) -> Unit
) {
    // Keyed on `zones`, so passing a different zones map resets every offset to zero.
    val zoneValues = remember(zones) { mutableStateListOf(0f, 0f, 0f, 0f, 0f) }
    var confirm by remember { mutableStateOf(false) }
    val changeMap = zones.filterValues { zoneValues[it] != 0f }.mapValues { zoneValues[it.value].toDouble() }
    Surface(
        modifier = Modifier.width(224.dp).fillMaxHeight(),
        shape = RoundedCornerShape(10.dp), color = Color(0xFF0B1B29), contentColor = Color.White,
        border = BorderStroke(1.dp, Color(0xFF23475C))
    ) {
        Column(Modifier.padding(8.dp)) {
            Text("จูนง่าย • แบ่งช่วงแบบ PC", fontSize = 15.sp, color = Color(0xFF65DFFF))
            Text("แตะชื่อเลือกช่อง • ปรับทีละ 0.5%", fontSize = 10.sp, color = Color(0xFF9EB2C5))
            // `weight(1f)` gives the scrolling zone list the leftover height, which keeps the
            // apply button pinned at the bottom.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // With no zones, a notice is shown, but the five rows still render with their
                // controls disabled.
                if (zones.isEmpty()) Text("ตารางนี้ไม่มีแกน RPM/TPS ที่ยืนยันได้ ใช้ปรับช่องเองแทน", fontSize = 12.sp)
                pcZoneNames.forEachIndexed { index, name ->
                    val cells = zones.filterValues { it == index }.keys
                    Row(Modifier.fillMaxWidth().height(42.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the name column selects the zone's cells. It is disabled for
                        // empty zones, like the step buttons.
                        Column(Modifier.weight(1f).clickable(enabled = cells.isNotEmpty()) { select(cells) }) {
                            Text(name, color = Color(pcZoneColors[index]), fontSize = 13.sp)
                            Text("${cells.size} ช่อง", fontSize = 9.sp, color = Color(0xFF91A4B9))
                        }
                        // Unlike the dialog version, the step buttons are disabled for zones with
                        // no cells.
                        TextButton(
                            onClick = { zoneValues[index] = (zoneValues[index] - 0.5f).coerceAtLeast(-10f) },
                            modifier = Modifier.width(36.dp), enabled = cells.isNotEmpty(), contentPadding = PaddingValues(0.dp)
                        ) { Text("-") }
                        Text("${"%+.1f".format(zoneValues[index])}%", modifier = Modifier.width(48.dp), fontSize = 12.sp)
                        TextButton(
                            onClick = { zoneValues[index] = (zoneValues[index] + 0.5f).coerceAtMost(10f) },
                            modifier = Modifier.width(36.dp), enabled = cells.isNotEmpty(), contentPadding = PaddingValues(0.dp)
                        ) { Text("+") }
                    }
                }
            }
            // The label counts the cells that `apply` will receive.
            Button(onClick = { confirm = true }, enabled = changeMap.isNotEmpty(), modifier = Modifier.fillMaxWidth().height(40.dp), contentPadding = PaddingValues(0.dp)) { Text("ใช้ ${changeMap.size} ช่อง") }
        }
    }
    // Confirming clears all offsets after `apply`, so the docked panel stays open and ready for a
    // new edit.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton(onClick = { apply(changeMap); zoneValues.indices.forEach { zoneValues[it] = 0f }; confirm = false }) { Text("ยืนยัน") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("ยกเลิก") } },
        title = { Text("ยืนยันแบบ PC?") },
        text = { Text(pcZoneNames.indices.filter { zoneValues[it] != 0f }.joinToString("\n") { "${pcZoneNames[it]}: %+.1f%%".format(zoneValues[it]) } + "\n${changeMap.size} ช่อง • แก้ BIN ยังไม่เขียน ECU") }
    )
}
