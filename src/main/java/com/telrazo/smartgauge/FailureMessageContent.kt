/*
 * Renders three stacked text lines in the caller's column when automatic table detection fails: a
 * bold amber heading, the throwable's own message, and a faint hint that points to manual
 * selection.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

/**
 * แสดงเมื่อแอพระบุตารางอัตโนมัติไม่ได้: ข้อความผิดพลาด และบอกว่ายังไม่ได้แก้ไขไฟล์
 */
@Composable
internal fun ColumnScope.FailureMessageContent(failure: Throwable) {
    Text(
        "แอพระบุตารางให้อัตโนมัติไม่ได้",
        color = Connect.amber,
        fontWeight = FontWeight.Bold,
    )
    // Falls back to a fixed text when the throwable's message is null, so this line always shows
    // something.
    Text(
        failure.message ?: "ระบุตารางไม่ได้",
        color = Connect.muted,
        fontSize = 13.sp,
    )
    Text(
        "ยังไม่ได้แก้ไขอะไรในไฟล์ • เลือกตารางเองด้านล่างได้",
        color = Connect.faint,
        fontSize = 12.sp,
    )
}
