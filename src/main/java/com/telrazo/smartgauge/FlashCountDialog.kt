/*
 * The flash-count dialog of the fault-code screen: it shows the service's flash-count state and
 * starts a read of the ECU's counter; the read runs in the service, so closing the dialog does
 * not stop it.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FlashCountDialog(service: BluetoothService, onClose: () -> Unit) {
    val state by service.flashCountState.collectAsState()
    val connected by service.isConnected.collectAsState()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { service.readFlashCount() }, enabled = connected && !state.busy) {
                Text("อ่านจำนวนแฟลช")
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("ปิด") } },
        title = { Text("จำนวนครั้งที่แฟลช ECU") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when {
                        state.busy -> "กำลังอ่าน..."
                        state.count != null -> "${state.count} ครั้ง"
                        else -> "—"
                    },
                    fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    color = if (state.count != null) Color(0xFF65E8C1) else Color(0xFFFFCF42)
                )
                Text(state.status)
            }
        }
    )
}
