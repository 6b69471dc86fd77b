/*
 * Renders the cell-editing panel as one column with three groups: selection status, value
 * adjustment and data-set actions. It holds no state. Each button only calls one of the passed
 * callbacks, and the caller decides what a percent, step, interpolation or paste does. Button
 * enablement comes only from has, count and canPaste, so the caller must keep these consistent
 * with its current selection. compact removes scrolling and the axis text, and folds the data-set
 * buttons into one row.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect
import kotlin.math.abs

/**
 * เนื้อหา panel แก้ค่า 3 กลุ่ม: สถานะการเลือก · ปรับค่า · ชุดข้อมูล (copy/paste/เลือกช่วง/เพิ่มเติม)
 * compact = ไม่เลื่อน และรวมปุ่มชุดข้อมูลไว้แถวเดียว, ไม่ compact = เลื่อนได้ + แสดงข้อมูลแกน
 */
@Composable
internal fun PcEditPanelContent(
    compact: Boolean,
    axisInfo: String,
    onMore: () -> Unit,
    has: Boolean,
    count: Int,
    min: Double?,
    max: Double?,
    avg: Double?,
    fmt: (Double) -> String,
    plus: Color,
    minus: Color,
    onPercent: (Double) -> Unit,
    stepLabel: String,
    onStep: (Double) -> Unit,
    onEntry: () -> Unit,
    onInterpolate: (Boolean) -> Unit,
    onSmooth: () -> Unit,
    onCopy: () -> Unit,
    canPaste: Boolean,
    onPaste: () -> Unit,
    onRow: () -> Unit,
    onCol: () -> Unit,
    onAll: () -> Unit,
    onClear: () -> Unit,
) {
    // Scrolling is added only in the full layout, so the compact layout must fit its container or
    // its lower rows get clipped.
    Column(
        modifier = Modifier
            .padding(10.dp)
            .then(if (compact) Modifier else Modifier.verticalScroll(rememberScrollState())),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ── กลุ่ม 1: ค่าเส้นที่เลือก (แถบสถานะ) ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets this label take whatever width the stats text leaves free.
            Text(
                if (has) "เลือก ${count} ช่อง" else "แตะหรือลากเลือกช่อง",
                color = Connect.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            if (has) {
                // Stats show only when min, max and avg are all non-null, otherwise an empty
                // string. With fill = false, the 1.4f weight only caps its width, and longer text
                // is ellipsized.
                Text(
                    if (min != null && max != null && avg != null)
                        "ต่ำ ${fmt(min)} · เฉลี่ย ${fmt(avg)} · สูง ${fmt(max)}" else "",
                    color = Connect.muted, fontSize = 11.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.4f, fill = false),
                )
            }
        }
        // Shown only in the full layout and only when non-empty, capped at two lines.
        if (!compact && axisInfo.isNotEmpty()) {
            Text(axisInfo, color = Connect.cyan, fontSize = 11.sp, maxLines = 2)
        }
        // ── กลุ่ม 2: ปรับค่า (% · ทีละขั้น · ใส่ค่าตรง) ──
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Each p is labelled by sign plus its whole-number magnitude, so -2.0 gives "−2%" and
            // 5.0 gives "+5%". The raw p is passed unchanged to onPercent.
            listOf(-5.0, -2.0, -1.0, 1.0, 2.0, 5.0).forEach { p ->
                val lbl = (if (p > 0) "+" else "−") + abs(p).toInt() + "%"
                // Positive percentages use the plus colour and negative ones the minus colour,
                // each with a 10% alpha fill behind it.
                PanelButton(
                    lbl, Modifier.weight(1f), enabled = has,
                    tint = if (p > 0) plus else minus,
                    bg = if (p > 0) plus.copy(alpha = 0.10f) else minus.copy(alpha = 0.10f),
                ) { onPercent(p) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // onStep receives only a direction of -1.0 or 1.0. stepLabel is display text and never
            // reaches the callback.
            PanelButton("− $stepLabel", Modifier.weight(1f), enabled = has, tint = minus) { onStep(-1.0) }
            PanelButton("+ $stepLabel", Modifier.weight(1f), enabled = has, tint = plus) { onStep(1.0) }
            // The 1.2f weight makes the direct-entry button slightly wider than the two step
            // buttons beside it.
            PanelButton("ใส่ค่า…", Modifier.weight(1.2f), enabled = has, tint = Color(0xFF041019), bg = Connect.cyan, onClick = onEntry)
        }
        // ── กลุ่ม 3: ชุดข้อมูล ──
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Interpolation is enabled by count alone, needing at least three cells. true is sent
            // for the horizontal button and false for the vertical one.
            PanelButton("ไล่ค่า ↔", Modifier.weight(1f), count >= 3) { onInterpolate(true) }
            PanelButton("ไล่ค่า ↕", Modifier.weight(1f), count >= 3) { onInterpolate(false) }
            PanelButton("เกลี่ยเรียบ", Modifier.weight(1f), has, onClick = onSmooth)
        }
        if (!compact) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                PanelButton("คัดลอก", Modifier.weight(1f), has, onClick = onCopy)
                // Paste needs both a selection and canPaste.
                PanelButton("วาง", Modifier.weight(1f), has && canPaste, onClick = onPaste)
            }
            // เปิดเมนูเครื่องมือเพิ่มเติม
            PanelButton("Auto AFR / เครื่องมือเพิ่มเติม", Modifier.fillMaxWidth(), tint = Connect.amber, minHeight = 38.dp, onClick = onMore)
            // Row, column and clear act relative to an existing selection, so they need has.
            // Select-all does not.
            Text("เลือกช่วง", color = Connect.muted, fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                PanelButton("ทั้งแถว", Modifier.weight(1f), has, minHeight = 34.dp, onClick = onRow)
                PanelButton("ทั้งคอลัมน์", Modifier.weight(1f), has, minHeight = 34.dp, onClick = onCol)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Select-all takes no enabled argument, so it stays usable with nothing selected.
                PanelButton("ทั้งหมด", Modifier.weight(1f), minHeight = 34.dp, onClick = onAll)
                PanelButton("ล้าง", Modifier.weight(1f), has, minHeight = 34.dp, onClick = onClear)
            }
        } else {
            // The compact row keeps copy, paste, select-all and more. Row, column and clear have
            // no button in this layout.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                PanelButton("คัดลอก", Modifier.weight(1f), has, minHeight = 34.dp, onClick = onCopy)
                PanelButton("วาง", Modifier.weight(1f), has && canPaste, minHeight = 34.dp, onClick = onPaste)
                PanelButton("ทั้งหมด", Modifier.weight(1f), minHeight = 34.dp, onClick = onAll)
                PanelButton("เพิ่มเติม", Modifier.weight(1f), tint = Connect.amber, minHeight = 34.dp, onClick = onMore)
            }
        }
    }
}
