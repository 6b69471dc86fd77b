/*
 * Shows the show-all toggle's label, choosing its wording and arrow from the boolean in
 * showAllState; it only reads that state.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telrazo.smartgauge.ui.theme.Connect

/**
 * ข้อความปุ่มสลับแสดง/ซ่อนตัวเลือกเพิ่มเติม พร้อมจำนวนแบบที่ยังซ่อนอยู่
 */
@Composable
internal fun RowScope.ShowAllToggleLabel(showAllState: MutableState<Boolean>) {
    // The hidden count is premiumProfiles.size minus quickChoices.size, for example 12 profiles
    // and 4 quick choices gives 8.
    Text(
        if (showAllState.value) "ซ่อนตัวเลือกเพิ่มเติม  ▲"
        else "ดูตัวเลือกเพิ่มเติมอีก ${premiumProfiles.size - quickChoices.size} แบบ  ▼",
        color = Connect.muted,
    )
}
