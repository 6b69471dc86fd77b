/*
 * Shows a dialog listing the BIN and XDF tune files kept in the app's private tune_library folder,
 * newest first, and lets the user import a file, save a copy of the loaded BIN, or open a listed
 * file into the view model. Compose state objects for the file list, status message, busy flag and
 * pending confirmation are created here and handed to the helper functions and list items, which
 * share and update them. Opening always goes through a confirmation dialog before the current data
 * is replaced.
 */
package com.telrazo.smartgauge

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TuneFileLibrary(viewModel: MainViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built only once per composition entry; mkdirs creates the folder if it is absent, and its
    // boolean result is ignored.
    val libraryDir = remember {
        File(context.filesDir, "tune_library").apply { mkdirs() }
    }
    // The first listing runs synchronously during composition. listFiles yields null when the
    // folder cannot be read, which becomes an empty list. The extension check is case-insensitive:
    // "Stock.BIN" is kept and "notes.txt" is dropped.
    val files = remember {
        mutableStateOf(
            libraryDir.listFiles()
                ?.filter { it.extension.lowercase() in listOf("bin", "xdf") }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()
        )
    }
    val message = remember { mutableStateOf("เปิดไฟล์เพื่อแก้ไขเท่านั้น • เลือก XDF ให้ตรงรุ่นก่อนจูน") }
    val busy = remember { mutableStateOf(false) }
    val confirmFile = remember { mutableStateOf<File?>(null) }
    val binState = viewModel.binManager.collectAsState()
    // A null uri, as when the picker is cancelled, starts nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            importTuneFile(busy, context, uri, libraryDir, files, message)
        }
    }

    // Runs once when the dialog enters composition. The folder is prepared off the main thread and
    // then the list is rebuilt, so files written during preparation appear.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { prepareTuneFolder(libraryDir, context) }
        refreshTuneFiles(libraryDir, files)
    }

    // The dialog appears only while a file is pending. The non-null assertions inside rely on this
    // check, and every button clears the pending file.
    if (confirmFile.value != null) {
        AlertDialog(
            onDismissRequest = { confirmFile.value = null },
            title = { Text("เปิด ${confirmFile.value!!.extension.uppercase()}") },
            text = {
                Text(
                    confirmFile.value!!.name + "\n" +
                        "ไฟล์นี้จะแทนที่ไฟล์ที่เปิดอยู่ ควรบันทึกค่าที่แก้ไขก่อน เปิดไฟล์ไม่ได้หมายความว่าไฟล์ตรงกับกล่องรถ"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val file = confirmFile.value!!
                    viewModel.selectTable(null)
                    if (file.extension.equals("bin", ignoreCase = true)) viewModel.loadBin(context, Uri.fromFile(file))
                    else viewModel.loadXdf(context, Uri.fromFile(file))
                    confirmFile.value = null
                    onClose()
                }) { Text("เปิด") }
            },
            dismissButton = { TextButton(onClick = { confirmFile.value = null }) { Text("ยกเลิก") } }
        )
    }

    // While an import or save is running, the Close button is disabled and outside dismissal is
    // ignored.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        confirmButton = { TextButton(onClick = onClose, enabled = !busy.value) { Text("ปิด") } },
        title = { Text("ไฟล์จูน") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(message.value)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { importLauncher.launch(arrayOf("*/*")) }, enabled = !busy.value) {
                        Text("นำเข้า BIN/XDF")
                    }
                    // copyOf takes a snapshot of the loaded bytes, so later edits cannot change
                    // what is being written. If no BIN is loaded, the click returns without doing
                    // anything.
                    OutlinedButton(onClick = {
                        val data = binState.value?.binData?.copyOf() ?: return@OutlinedButton
                        scope.launch { saveBinFile(busy, libraryDir, data, files, message) }
                    }, enabled = !busy.value && binState.value != null) { Text("บันทึก BIN เดิม") }
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                LazyColumn(modifier = Modifier.heightIn(max = 260.dp)) {
                    // File names are unique within one folder, so they work as stable item keys.
                    items(files.value.size, key = { files.value[it].name }) { index ->
                        TuneFileItem(index, files.value, busy, confirmFile)
                    }
                }
                Text("มี BIN ที่มากับโปรเจกต์ 1 ไฟล์ • XDF ต้องนำเข้าเอง")
            }
        }
    )
}

/**
 * Applies the same filter and newest-first order as the initial listing. Assigning to the state
 * value makes the list recompose.
 */
internal fun refreshTuneFiles(libraryDir: File, files: androidx.compose.runtime.MutableState<List<File>>) {
    files.value = libraryDir.listFiles()
        ?.filter { it.extension.lowercase() in listOf("bin", "xdf") }
        ?.sortedByDescending { it.lastModified() }
        ?: emptyList()
}

/** Seeds the library with the BIN files bundled under assets/tune_library, once each. */
internal fun prepareTuneFolder(libraryDir: File, context: android.content.Context) {
    context.assets.list("tune_library").orEmpty().forEach { name ->
        val target = File(libraryDir, name)
        if (!target.exists()) context.assets.open("tune_library/$name").use { input -> target.outputStream().use { input.copyTo(it) } }
    }
}

/** Saves a copy of the loaded BIN into the library under a time-stamped name. */
internal suspend fun saveBinFile(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    libraryDir: File,
    data: ByteArray,
    files: androidx.compose.runtime.MutableState<List<File>>,
    message: androidx.compose.runtime.MutableState<String>,
) {
    busy.value = true
    message.value = try {
        val name = "tune_${java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(java.util.Date())}.bin"
        withContext(Dispatchers.IO) { File(libraryDir, name).writeBytes(data) }
        refreshTuneFiles(libraryDir, files)
        "บันทึกแล้ว: $name"
    } catch (e: Exception) {
        e.message ?: "บันทึกไม่สำเร็จ"
    }
    busy.value = false
}

/** A library file's name and size. */
@Composable
fun FileLabel(file: File) {
    Text("${file.name} · ${file.length() / 1024} KB")
}
