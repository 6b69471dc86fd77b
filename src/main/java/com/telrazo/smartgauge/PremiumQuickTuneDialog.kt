/*
 * Shows a full-screen dialog that walks the user through confirming ECU table locations, choosing
 * a tuning profile and a fuel, and then builds a tune plan from the loaded BIN. Table selection
 * comes from automatic detection when that succeeds; otherwise it comes from the per-slot guesses
 * the user can correct. Limiter lookup is layered on top of that selection. The apply button of
 * PremiumQuickTuneDialogContent only produces a PremiumPlan and opens a confirmation dialog. The
 * view model writes the file only after the user confirms, and a success dialog then lists the
 * follow-up steps.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telrazo.smartgauge.ui.theme.Connect

/**
 * Each triple is key, title and subtitle. Every key must also exist in premiumProfiles, because
 * the dialog looks up the chosen profile with first(), which throws when nothing matches.
 */
internal val quickChoices = listOf(
    Triple("daily", "ขี่ใช้งานทั่วไป", "นุ่ม ขี่ง่าย • แนะนำ"),
    Triple("response", "อยากได้ต้น–กลาง", "ตอบสนองไวขึ้น"),
    Triple("cool", "เครื่องร้อน / บรรทุก", "เน้นเย็นและปลอดภัย"),
)

@Composable
fun PremiumQuickTuneDialog(
    viewModel: MainViewModel, xdf: XdfFile, bin: BinManager, onClose: () -> Unit,
    onOpenTable: (XdfTable) -> Unit,
) {
    // Every derived value below reads this one array, so the detection, the limiters and the plan
    // all see the same BIN contents.
    val binData = bin.binData
    // runCatching keeps a detection failure as a Result instead of throwing during composition.
    // Its message later appears in the amber banner.
    val auto = remember(xdf, bin) { runCatching { premiumSelection(xdf, binData.size) } }
    val slots = remember(xdf, bin) { premiumSlots(binData.size) }
    val candidates = remember(xdf) { premiumCandidates(xdf) }
    // Holds one entry per slot, in slot order, filled from the guess map by slot label. A slot
    // with no guess stays null. Because this is a snapshot list, a pick in TablePicker triggers
    // recomposition.
    val guess = remember(xdf, bin) {
        val g = premiumGuess(xdf, binData.size)
        mutableStateListOf<XdfTable?>().apply { slots.forEach { add(g[it.label]) } }
    }
    // This is not remembered, so it is recomputed on every recomposition. A successful
    // auto-detection always wins. Otherwise the result is null while any slot is still empty, and
    // once every slot is filled the manual selection is attempted with a copy of the guesses.
    val selected = auto.takeIf { it.isSuccess } ?: if (guess.any { it == null }) null else runCatching { premiumManualSelection(binData.size, guess.toList()) }
    val selectedValue = selected?.getOrNull()
    val selectedError = selected?.exceptionOrNull()?.message
    // Keyed on the selection value and error message, so the limiter lookup reruns only when the
    // selection changes. mapCatching turns a limiter failure into a failed Result rather than an
    // exception.
    val selection = remember(selectedValue, selectedError) {
        selected?.mapCatching { it to premiumLimiters(binData, xdf, it.vehicle) }
    }
    val choiceState = remember { mutableStateOf("daily") }
    val choice by choiceState
    val fuelState = remember { mutableStateOf("E20") }
    val fuel by fuelState
    val showAll = remember { mutableStateOf(false) }
    val limiterInput = remember(xdf, bin) { mutableStateMapOf<String, String>() }
    val planState = remember { mutableStateOf<PremiumPlan?>(null) }
    var plan by planState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var done by remember { mutableStateOf<PremiumPlan?>(null) }
    // choice starts as "daily" and only changes to premiumProfiles keys, so this lookup finds it.
    val profile = premiumProfiles.first { it.key == choice }

    // Turning off the platform default width lets the Surface's 96% width and 94% height fractions
    // take effect.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f),
            shape = RoundedCornerShape(16.dp),
            color = Connect.bg,
        ) {
            // The class-based content: table detection or manual picks, the quick and full
            // profile choices, the fuel, the limiter RPMs and the apply button that fills plan or error.
            PremiumQuickTuneDialogContent(auto, selection, slots, guess, candidates, profile, choiceState, fuelState,
                showAll, onOpenTable, limiterInput, onClose, binData, xdf, errorState, planState)()
        }
    }

    // The plan dialog is drawn outside the main Dialog, so it stacks above it. Table lines show
    // each table title with its changed-cell count, and limiter lines are added after a blank line
    // only when there are any.
    plan?.let { p ->
        val tableText = p.tableSummary.joinToString("\n") { (table, count) -> "• ${table.title} ($count ช่อง)" }
        val limitText = if (p.limiterSummary.isNotEmpty()) "\n\n" + p.limiterSummary.joinToString("\n") { "• $it" } else ""
        AlertDialog(
            onDismissRequest = { plan = null },
            confirmButton = {
                TextButton(onClick = {
                    val res = runCatching { viewModel.createPremiumBin(p) }
                    res.onSuccess { done = p } ; res.onFailure { error = it.message ?: "สร้างไฟล์จูนไม่สำเร็จ" }
                    plan = null
                }) { Text("สร้างทันที") }
            },
            dismissButton = {
                TextButton(onClick = { plan = null }) { Text("ยกเลิก") }
            },
            title = { Text(if (p.limiterSummary.isNotEmpty()) "ยืนยันจูนแนะนำและรอบตัด" else "ยืนยันจูนแนะนำ ${p.tableSummary.size} ตาราง") },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    // Shows the profile chosen at the time of display, which is also the profile
                    // the plan was built from, since the choice row sits behind this dialog.
                    Text(profile.title, fontWeight = FontWeight.Bold); Spacer(Modifier.height(8.dp))
                    Text(tableText + limitText, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("ปรับน้ำมันและไฟพร้อมกันตามโปรไฟล์ • ${p.changes.size} จุด • ยังไม่เขียนลง ECU\nต้องการใช้ค่าหรือไม่?", fontSize = 13.sp)
                }
            },
        )
    }
    // Every failure path sets the error text and opens this single dialog: an incomplete
    // selection, a failed selection, or a failed createPremiumBin.
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("ตกลง") } },
            title = { Text("มีบางอย่างยังไม่ครบ") },
            text = { Text(msg) },
        )
    }

    // Dismissing this dialog also calls onClose, so finishing a tune closes the whole quick-tune
    // flow. The AFR range shown is read from the current fuel state.
    done?.let { p ->
        val (lo, hi) = premiumAfrGuide.getValue(fuel)
        AlertDialog(
            onDismissRequest = { done = null; onClose() },
            confirmButton = { TextButton(onClick = { done = null; onClose() }) { Text("เสร็จแล้ว") } },
            title = { Text("สร้างไฟล์จูนสำเร็จ") },
            text = {
                Text(
                    "แก้ค่าลงในไฟล์งานแล้ว ${p.changes.size} จุด และยังไม่ได้เขียนลง ECU\n\n" +
                    "ทำต่อทีละขั้นตอน:\n" +
                    "1. เปิดตารางน้ำมันและไฟ ตรวจจุดที่เปลี่ยน\n" +
                    "2. กดบันทึก BIN เก็บไฟล์เดิมไว้\n" +
                    "3. ตรวจ AFR (${fuel} ${fmt(lo)}–${fmt(hi)}) / อุณหภูมิ / เสียงเขกจากค่าจริง\n" +
                    "4. เมื่อพร้อมจึงกดเขียน ECU\n\n" +
                    "กด \"คืนค่าจูนแนะนำ\" ได้ถ้าต้องการย้อน"
                )
            }
        )
    }
}

/**
 * Shows one slot's current table and lets the user replace it. The Box anchors the dropdown to the
 * row. The border turns amber while no table is picked, matching the null check in the selection
 * logic.
 */
@Composable
internal fun TablePicker(
    slot: PremiumSlot, table: XdfTable?, candidates: List<XdfTable>, onPick: (XdfTable) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Connect.panel)
                .border(1.dp, if (table == null) Connect.amber else Color(0xFF29415E), RoundedCornerShape(10.dp))
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(slot.title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFFE28A), modifier = Modifier.width(120.dp))
            Text(
                table?.let { "${it.title}  (${it.rows}×${it.columns})" } ?: "แตะเพื่อเลือกตาราง",
                fontSize = 13.sp, color = if (table == null) Connect.muted else Connect.text,
                maxLines = 2, modifier = Modifier.weight(1f),
            )
            Text("▼", fontSize = 12.sp, color = Connect.muted)
        }
        // Every slot offers the same full candidate list. The height cap keeps a long list
        // scrollable inside the dialog.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 360.dp)) {
            candidates.forEach { t ->
                DropdownMenuItem({ Text(t.title) }, onClick = { onPick(t); open = false })
            }
        }
    }
}

/**
 * Joins the step label and its hint on one bold line, separated by two spaces.
 */
@Composable
internal fun StepTitle(text: String, sub: String) {
    Text("$text  $sub", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/**
 * A padded panel whose children are spaced 8 dp apart. The caller chooses the border colour.
 */
@Composable
internal fun PremiumCard(border: Color, content: @Composable ColumnScope.() -> Unit) {
Surface(modifier = Modifier.fillMaxWidth(), color = Connect.panelHi, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, border)) {
Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}
}

/**
 * A selectable tile used by both the profile row and the fuel row. accent is a packed ARGB value,
 * and it colours only the thicker border of the selected tile.
 */
@Composable
internal fun ProfileButton(title: String, sub: String, accent: Long, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
Column(
modifier.heightIn(min = 64.dp).clip(RoundedCornerShape(10.dp))
.background(if (selected) Color(0xFF252047) else Color(0xFF101D30))
.border(if (selected) 2.dp else 1.dp, if (selected) Color(accent) else Color(0xFF29415E), RoundedCornerShape(10.dp))
.clickable { onClick() }
.padding(10.dp),
verticalArrangement = Arrangement.Center,
) { Text(title, color = if (selected) Color.White else Color(0xFFB9C7D9), fontSize = 14.sp,
fontWeight = FontWeight.Bold, maxLines = 1)
// Up to two subtitle lines are allowed, and the 64 dp minimum height lets the tile grow to fit
// them.
Text(sub, color = Connect.muted, fontSize = 11.sp, maxLines = 2)
}
}
