/*
 * Lists one table picker per premium slot, all drawing on the same candidate list, and shows a
 * warning line when the setup result is a failure.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

/**
 * เลือกตารางเองทีละช่อง แล้วแสดงข้อผิดพลาดของการตั้งค่า (ถ้ามี)
 */
@Composable
internal fun ColumnScope.SetupContent(
    slots: List<PremiumSlot>,
    setup: Result<Pair<PremiumSelection, List<LimiterGroup>>>?,
    picks: SnapshotStateList<XdfTable?>,
    candidates: List<XdfTable>,
) {
    StepTitle("0", "เลือกตารางเอง")
    Text(
        "เลือกตารางให้ตรงหน้าที่จริงทุกช่อง • ตรวจชื่อให้แน่ใจก่อนใช้",
        color = Connect.muted,
        fontSize = 12.sp,
    )
    // Each slot reads and writes the picks entry at its own index, so picks needs at least as many
    // entries as slots or picks[i] throws; a choice replaces that entry in the snapshot list,
    // which Compose observes.
    slots.forEachIndexed { i, p ->
        TablePicker(
            slot = p,
            table = picks[i],
            candidates = candidates,
            onPick = { t -> picks[i] = t },
        )
    }

    // A null setup or a successful Result adds nothing here; only a failed Result adds the warning
    // with its message.
    setup?.exceptionOrNull()?.let { e ->
        Text("⚠ ${e.message}", color = Connect.amber, fontSize = 12.sp)
    }
}
