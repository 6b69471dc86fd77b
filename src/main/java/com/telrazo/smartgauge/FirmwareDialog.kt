/*
 * The ESP32 bridge firmware update: lists the .bin images in the app's "firmware" folder with
 * ItemRow, uploads the tapped one through BluetoothService.updateEspFirmware and shows its
 * progress, or the error the upload left in flashStatus.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telrazo.smartgauge.ui.theme.Connect
import java.io.File
import kotlinx.coroutines.launch

internal fun firmwareFolder(context: Context): File =
    context.getExternalFilesDir("firmware") ?: File(context.filesDir, "firmware").apply { mkdirs() }

@Composable
internal fun FirmwareDialog(service: BluetoothService, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val folder = remember { firmwareFolder(context) }
    val files = remember { folder.listFiles { file -> file.extension.equals("bin", true) }?.map { it.name }?.sorted().orEmpty() }
    val progress by service.updateProgress.collectAsState()
    val status by service.flashStatus.collectAsState()
    val close = {
        if (progress == null) service._flashStatus.value = null
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {},
        dismissButton = { FirmwareDialogDismissButton(close) },
        title = { Text("อัปเดตเฟิร์มแวร์ ESP32") },
        text = {
            Column {
                progress?.let {
                    LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
                    Text("${(it * 100).toInt()}%")
                }
                status?.let { Text(it, color = Connect.red) }
                if (files.isEmpty()) Text("ไม่พบไฟล์ .bin ใน ${folder.path}", color = Connect.muted)
                LazyColumn {
                    items(files.size) { index ->
                        ItemRow(files, index, { name ->
                            if (progress == null) {
                                service._flashStatus.value = null
                                scope.launch { service.updateEspFirmware(File(folder, name).readBytes()) }
                            }
                        }, 1f)
                    }
                }
            }
        },
    )
}
