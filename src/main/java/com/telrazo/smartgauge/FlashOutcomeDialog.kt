/*
 * Shows a dialog with the outcome of the last flash, built from the service's state flows. Nothing
 * is shown while there is no result or while update progress is non-null. On success the confirm
 * button clears the result and then reads the ECU id. On failure it retries the last flash. The
 * confirm button works only while connected with a null flash status, and both dismiss paths clear
 * the result.
 */
package com.telrazo.smartgauge

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
fun FlashOutcomeDialog(service: BluetoothService) {
    val flashResult by service.flashResult.collectAsState()
    val updateProgress by service.updateProgress.collectAsState()
    val connected by service.isConnected.collectAsState()
    val flashStatus by service.flashStatus.collectAsState()
    // Returning before AlertDialog means no dialog is composed; it appears once flashResult emits
    // a non-null value.
    val result = flashResult ?: return
    // The result stays hidden while an update is still in progress.
    if (updateProgress != null) return
    // Keyed on service, so recompositions reuse one lambda instead of creating a new one each
    // time.
    val dismiss = remember(service) { { service.dismissFlashResult() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val onConfirm = remember(result, service) {
                {
                    if (result.success) {
                        service.dismissFlashResult()
                        service.readEcuId()
                    } else {
                        service.retryLastFlash()
                    }
                }
            }
            TextButton(
                onClick = onConfirm,
                enabled = connected && flashStatus == null
            ) {
                Text(
                    if (result.success) {
                        "ปิด–เปิดกุญแจแล้ว · เชื่อมรถ"
                    } else {
                        "อัดใหม่ด้วยไฟล์เดิม"
                    }
                )
            }
        },
        dismissButton = {
            val onDismiss = remember(service) { { service.dismissFlashResult() } }
            TextButton(onClick = onDismiss) { Text("ปิด") }
        },
        title = { Text(if (result.success) "อัดเสร็จสิ้น" else "ยังยืนยันผลการอัดไม่ได้") },
        text = {
            Text(
                if (result.success) {
                    "เขียนและยืนยันข้อมูล ECU เสร็จแล้ว\n" +
                        "ปิดกุญแจ รอ 10 วินาที แล้วเปิดกุญแจใหม่ จากนั้นกดเชื่อมรถอีกครั้ง"
                } else {
                    "${result.message}\nเก็บไฟล์รอบเดิมไว้แล้ว เชื่อมสายและตรวจรหัส ECU ก่อนกดอัดใหม่"
                }
            )
        }
    )
}
