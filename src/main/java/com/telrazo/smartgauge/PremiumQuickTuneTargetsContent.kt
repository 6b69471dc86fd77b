/*
 * Renders the second step of the quick-tune card from a PremiumSelection: a step title, a summary
 * line, then one tappable line per target table. For automatic vehicles, the title and summary use
 * live counts taken from selection.targets; any other vehicle gets fixed text. The class holds no
 * state of its own, and tapping a table line passes that XdfTable to onOpenTable.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

/** Step 2 card content: summary of the tables the quick tune will adjust, each one clickable to open it. */
internal class PremiumQuickTuneTargetsContent(
    private val selection: PremiumSelection,
    private val onOpenTable: (XdfTable) -> Unit,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // Each target destructures into a table and a kind, so three FUEL and two IGNITION targets
        // give 3 and 2 here.
        val fuelTargets = selection.targets.count { (_, kind) -> kind == PremiumKind.FUEL }
        val ignitionTargets = selection.targets.count { (_, kind) -> kind == PremiumKind.IGNITION }
        // Only AUTOMATIC puts targets.size into the title; any other vehicle shows fixed text
        // naming four tables, whatever the list holds.
        StepTitle(
            "2",
            if (selection.vehicle == PremiumVehicle.AUTOMATIC)
                "รถออโต • ปรับ ${selection.targets.size} ตารางอัตโนมัติ"
            else
                "ปรับพร้อมกันทั้ง 4 ตาราง",
        )
        Text(
            if (selection.vehicle == PremiumVehicle.AUTOMATIC)
                "เฉพาะน้ำมันหลัก $fuelTargets ตาราง   •   ไฟหลัก/เดินเบา $ignitionTargets ตาราง (ไฟปรับค่าเดียวกัน)"
            else
                "น้ำมัน เกียร์ 1-4 + N   และ   ไฟจุดระเบิด เกียร์ 1-4 + N",
            color = Color(0xFF7EF0C8),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // Targets are listed in their stored order, labelled fuel for FUEL and ignition for every
        // other kind.
        selection.targets.forEach { (table, kind) ->
            Text(
                "• ${if (kind == PremiumKind.FUEL) "น้ำมัน" else "ไฟ"}: ${table.title}",
                Modifier.clickable { onOpenTable(table) },
                color = Connect.muted,
                fontSize = 12.sp,
            )
        }
    }
}
