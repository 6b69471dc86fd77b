/*
 * Renders step 4 of a quick-tune flow as Compose UI, with one card per limiter group and optional
 * RPM entry fields for its Low and High limits. Typed text is written straight into the shared
 * snapshot map passed in, so later readers of that map see the edits, and recomposition reads it
 * back to show each field's text. The selected vehicle changes only the heading and footer
 * wording. Which fields appear depends on each group's availability, key and cells.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

/**
 * ขั้น 4 — รอบตัดน้ำมันและไฟ (Low/High)
 *
 * แต่ละ [LimiterGroup] แสดงเป็นการ์ด; กลุ่มที่ไม่พร้อมใช้งานแสดงเหตุผล ส่วนกลุ่มอื่นมีช่องกรอก
 * Low และ High ซึ่งเก็บใน [limiterInput] ด้วยคีย์ `group.key + "." + low/high`
 * (รับเฉพาะตัวเลข `.` และ `,`)
 */
internal class PremiumQuickTuneLimiterContent(
    private val selection: PremiumSelection,
    private val limiters: List<LimiterGroup>,
    private val limiterInput: SnapshotStateMap<String, String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Automatic vehicles get a heading about unlocking five limiters together; all other
        // vehicles get the fuel and ignition cutoff heading.
        StepTitle("4", if (selection.vehicle == PremiumVehicle.AUTOMATIC) "ปลดรอบรถออโต 5 ตัวพร้อมกัน (เลือกปรับ)" else "รอบตัดน้ำมันและไฟ (เลือกปรับ)")
        Text("กรอกเฉพาะ RPM ที่ต้องการเปลี่ยน • เว้นว่าง = คงค่าเดิม", color = Connect.muted, fontSize = 12.sp)
        limiters.forEach { group ->
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Connect.panel).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(group.title, color = Color(0xFFFFE28A), fontWeight = FontWeight.Bold, fontSize = 14.sp)
            if (!group.available) {
                Text("ไม่พร้อมใช้งาน • ${group.reason}", color = Connect.muted, fontSize = 12.sp)
            } else {
                // Each available group yields up to two rows. The first element of each pair looks
                // up the cell or pair entry and also becomes the suffix of the input key.
                listOf("low" to "Low", "high" to "High").forEach { (key, title) ->
                    val value = if (group.key == "auto") {
                        // ช่วงค่าปัจจุบัน (ต่ำสุด–สูงสุด) ของทุกตัวในกลุ่ม
                        group.pairs.map { it.getValue(key).current }.let { range -> "%,.0f".format(range.min()) + "–" + "%,.0f".format(range.max()) }
                    } else group.cells[key]?.let { "%,.0f".format(it.current) } ?: return@forEach
                    // For example, group key "auto" with "high" gives "auto.high".
                    val cellKey = group.key + "." + key
                    // With no entry the field is empty, which the hint above treats as keeping the
                    // current value.
                    val text = limiterInput[cellKey].orEmpty()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(title + " • ปัจจุบัน" + (if (group.key == "auto") " 5 ตัว" else "") + " " + value + " RPM", Modifier.weight(1f), color = Color(0xFFC2D3E7), fontSize = 13.sp)
                        // The callback is remembered per cellKey, so one lambda is reused across
                        // recompositions. It keeps only digits, '.' and ',', so pasting "7 000rpm"
                        // stores "7000".
                        OutlinedTextField(
                            value = text,
                            onValueChange = remember(cellKey) { { limiterInput[cellKey] = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' } } },
                            placeholder = { Text("รอบตัดน้ำมัน เช่น 7000") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.width(170.dp),
                        )
                    }
                }
            }
        }
            }
        // Automatic vehicles are told one value applies to all five limiters; others are told a
        // fuel High change also adjusts related tail-axis RPM.
        Text(if (selection.vehicle == PremiumVehicle.AUTOMATIC) "ค่าที่กรอกจะใช้กับรอบตัดทั้ง 5 ตัวเท่ากัน" else "น้ำมัน High จะตรวจและปรับ RPM ท้ายแกนที่เกี่ยวข้องด้วย", color = Color(0xFF7EF0C8), fontSize = 12.sp)
    }
}
