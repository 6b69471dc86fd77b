/*
 * Lets the user edit ECU calibration tables from a loaded BIN with its XDF definition, then save
 * the result or send it to the ECU through the Bluetooth service. State flows from the view model
 * (files, selected table, labels) and from the service (connection, progress, status) are
 * collected into Compose state that picks one of three bodies: a setup screen while either file is
 * missing, a searchable, grouped list of tables and flag switches, or the editor for the selected
 * table. Edits, saves and flashes all go back through view model or service calls, and flashing
 * always passes through a confirm dialog whose options are recomputed each time it opens. The
 * table search text is shared by the inline list and the picker dialog.
 */
package com.telrazo.smartgauge

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

// Green -> amber -> red ramp over [min, max].
internal fun heatmapColor(value: Double, min: Double, max: Double): Color {
    // The negated comparison also catches a NaN bound and an empty range (max == min), so a fixed
    // color is returned before the division below could divide by zero or produce NaN.
    if (!(max > min)) return Color(0xFF17364D)
    // Normalises the value to a 0..1 fraction of the range, clamped so out-of-range values take
    // the end colors; e.g. 25 on [0, 100] gives t = 0.25, and 130 gives 1.0.
    val t = ((value - min) / (max - min)).coerceIn(0.0, 1.0).toFloat()
    // The ramp has two halves, each rescaled to its own 0..1 step s; t = 0.25 falls in the first
    // half with s = 0.5 (midway between its two colors), and t = 0.75 falls in the second half
    // with s = 0.5.
    val (from, to, s) = if (t < 0.5f) {
        Triple(Color(0xFF1B5E20), Color(0xFFF9A825), t / 0.5f)
    } else {
        Triple(Color(0xFFF9A825), Color(0xFFB71C1C), (t - 0.5f) / 0.5f)
    }
    // Linear interpolation per channel between the two end colors of the chosen half; alpha is
    // always forced to fully opaque.
    return Color(
        red = from.red + (to.red - from.red) * s,
        green = from.green + (to.green - from.green) * s,
        blue = from.blue + (to.blue - from.blue) * s,
        alpha = 1f,
    )
}

/**
 * Top-level tuning screen composable; it owns only UI state (dialogs, search, fullscreen, flash
 * options), and every change to the bin goes through viewModel or bluetoothService calls;
 * tableScale is only passed on to the table editor, and the three load callbacks are invoked from
 * the file menu, setup cards and catalog buttons.
 */
@Composable
fun TuningView(
    viewModel: MainViewModel,
    bluetoothService: BluetoothService,
    tableScale: Float,
    onBack: () -> Unit,
    onLoadXdf: () -> Unit,
    onLoadBin: () -> Unit,
    onOpenCatalog: (() -> Unit)? = null,
) {
    // Each collected flow triggers recomposition on change; a null xdfFile or binManager sends the
    // layout to the setup screen further down.
    val xdfFile by viewModel.xdfFile.collectAsState()
    val binManagerState = viewModel.binManager.collectAsState()
    val binManager by binManagerState
    val selectedTable by viewModel.selectedTable.collectAsState()
    val ecuId by viewModel.ecuId.collectAsState()
    val activeFileLabel by viewModel.activeFileLabel.collectAsState()
    // Live RPM / TPS / AFR from the connection, as samples for live AFR and zone tuning.
    LaunchedEffect(bluetoothService) {
        bluetoothService.liveSample.combine(bluetoothService.liveAfr) { sample, afr ->
            sample?.takeIf { !afr.isNaN() }?.let { AfrReading(it.rpm, it.tps.toDouble(), afr.toDouble(), System.currentTimeMillis()) }
        }.filterNotNull().collect { viewModel._afrReading.value = it }
    }

    // The saved-tune library dialog is composed only while this flag is true; its close callback
    // clears the flag.
    var showLibrary by remember { mutableStateOf(false) }
    if (showLibrary) {
        TuneFileLibrary(viewModel) { showLibrary = false }
    }

    // Shared by the inline table search and the picker dialog's search field, so text typed in one
    // appears in the other.
    var tableQuery by remember { mutableStateOf("") }
    var showFileMenu by remember { mutableStateOf(false) }
    var showTablePicker by remember { mutableStateOf(false) }

    // Without a catalog handler, the saved-tune library is opened instead.
    val openCatalog: () -> Unit = remember(onOpenCatalog) {
        {
            // Keyed on the callback so a new onOpenCatalog from the caller rebuilds this lambda
            // instead of keeping a stale one.
            if (onOpenCatalog != null) onOpenCatalog() else showLibrary = true
        }
    }

    val context = LocalContext.current
    // Auto-match: the catalog pairs for the connected ECU's id, told in autoCatalogStatus.
    LaunchedEffect(ecuId) {
        val pairs = if (ecuId.isBlank()) null else runCatching { withContext(Dispatchers.IO) { lookupCatalogPairs(ecuId, context) } }.getOrDefault(emptyList())
        viewModel._autoCatalogStatus.value = when {
            pairs == null -> ""
            pairs.isEmpty() -> "ECU $ecuId: ไม่พบคู่ไฟล์ในคลัง"
            else -> "ECU $ecuId ตรงกับคลัง: " + pairs.joinToString { "${it.model.family} ${it.bin.name} + ${it.xdf.name}" }
        }
    }
    // Connection and progress drive button enablement: flashing needs a connection, and a non-null
    // updateProgress disables saving, flashing, the overflow menu and the premium card while also
    // showing the progress overlay.
    val isConnected by bluetoothService.isConnected.collectAsState()
    val updateProgress by bluetoothService.updateProgress.collectAsState()
    val flashStatus by bluetoothService.flashStatus.collectAsState()

    // Options for the flash confirm dialog; all of them except showFlashConfirm are refilled by
    // the effect below each time the dialog opens.
    var showFlashConfirm by remember { mutableStateOf(false) }
    var detectedRecovery by remember { mutableStateOf(false) }
    var manualRecovery by remember { mutableStateOf(false) }
    var fastWrite by remember { mutableStateOf(false) }
    var isShindengenBin by remember { mutableStateOf(false) }
    var protocolFromEcu by remember { mutableStateOf(false) }
    var selectedProtocol by remember { mutableStateOf("keihin") }
    // Runs whenever showFlashConfirm changes and only acts when it turns true, so every opening
    // re-detects from the current bin and discards choices the user made during the previous
    // opening.
    LaunchedEffect(showFlashConfirm) {
        if (showFlashConfirm) {
            // A missing binManager counts as a file that did not match this check.
            isShindengenBin = binManager?.let { bluetoothService.isShindengenBin(it.binData) } ?: false
            // The manual recovery checkbox starts from the detected value; the user can toggle it
            // afterwards.
            detectedRecovery = bluetoothService.detectRecoveryMode()
            manualRecovery = detectedRecovery
            // Fast write starts on only when no recovery mode was detected and the eligibility
            // check accepts the bin size and the confirmed protocol; e.g. detected recovery forces
            // it off whatever the size.
            fastWrite = !detectedRecovery && binManager?.let {
                KeihinFastWrite.eligible(it.binData.size, bluetoothService.confirmedEcuFlashProtocol())
            } == true
            // A non-null confirmed protocol locks the selector below and appends the selected
            // protocol key to the dialog title.
            protocolFromEcu = bluetoothService.confirmedEcuFlashProtocol() != null
            // Start from the protocol detected in the file; the selector below can override it.
            selectedProtocol = binManager
                ?.let { bluetoothService.detectedFlashProtocol(it.binData) }
                ?: "keihin"
        }
    }
    // Confirming closes the dialog first and then starts the flash with the current protocol,
    // recovery and fast-write choices; with no binManager the confirm only closes the dialog.
    if (showFlashConfirm) {
        AlertDialog(
            onDismissRequest = { showFlashConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showFlashConfirm = false
                        binManager?.let { manager ->
                            bluetoothService.flashBin(manager.binData, selectedProtocol, manualRecovery, fastWrite)
                        }
                    }
                ) { Text("อัดเข้า ECU") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showFlashConfirm = false }
                ) { Text("ยกเลิก") }
            },
            title = {
                Text("อัดไฟล์เข้า ECU" + if (protocolFromEcu) " • $selectedProtocol" else "")
            },
            text = {
                Column(modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // The warning is shown before the protocol choice, which sits in a
                    // height-capped scrolling column so the extra rows fit on small screens.
                    Text("จะอัดค่าที่แก้ไขล่าสุดเข้า ECU ทันที โดยไม่บันทึกไฟล์ก่อน ต้องการดำเนินการต่อหรือไม่?")
                    Spacer(modifier = Modifier.height(10.dp))
                    // Protocol family selector — auto-picked from the file; user can override
                    // unless the connected ECU already confirmed its protocol.
                    Text("เลือกโปรโตคอลที่จะใช้แฟลช:", fontSize = 11.sp, color = Color.Gray)
                    Spacer(modifier = Modifier.height(4.dp))
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair is the protocol key passed to flashBin and the label shown to
                        // the user; the first key is also the fallback used when detection returns
                        // null.
                        listOf("keihin" to "Keihin", "shindengen" to "Shindengen").forEach { (value, label) ->
                            val isSelected = selectedProtocol == value
                            // The whole row is clickable as well as the radio button, but only
                            // while the protocol is not locked by the ECU.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(enabled = !protocolFromEcu) { selectedProtocol = value }
                                    .background(if (isSelected) Color(0xFFE34869) else Color(0xFF17364D), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null onClick makes the radio button non-interactive, which is
                                // how the lock applies to the button itself.
                                RadioButton(
                                    selected = isSelected,
                                    onClick = if (protocolFromEcu) null else ({ selectedProtocol = value }),
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = Color.White,
                                        unselectedColor = Color.Gray
                                    )
                                )
                                Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // When locked, a note in place of the mismatch warning explains the lock; the
                    // mismatch warning is only checked when the user is free to choose.
                    if (protocolFromEcu) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text("ล็อกโปรโตคอลตามกล่องที่เชื่อมต่อแล้ว เพื่อไม่ส่งคำสั่งผิดกล่อง", color = Color(0xFF52E3B2), fontSize = 10.sp)
                    } else if ((selectedProtocol == "shindengen") != isShindengenBin) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text("⚠️ ค่าที่เลือกไม่ตรงกับที่ตรวจอัตโนมัติจากไฟล์ — เลือกด้วยตัวเองเฉพาะถ้ามั่นใจว่ากล่องคือรุ่นนี้จริง", color = Color(0xFFFF9100), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    // The fast-write section appears only while the first protocol key is
                    // selected.
                    if (selectedProtocol == "keihin") {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("ค่าเริ่มต้น: อัดด้วยความเร็วมาตรฐาน", fontSize = 11.sp)
                        // Fast-write toggle, offered only when KeihinFastWrite accepts the bin size
                        // and the ECU-confirmed flash protocol.
                        val manager = binManager
                        // Eligibility is recomputed on each recomposition, so the checkbox hides
                        // if the bin or confirmed protocol no longer qualifies.
                        if (manager != null && KeihinFastWrite.eligible(manager.binData.size, bluetoothService.confirmedEcuFlashProtocol())) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The checkbox edits the same fastWrite that the effect preset and
                                // that the confirm button passes to flashBin.
                                Checkbox(
                                    checked = fastWrite,
                                    onCheckedChange = { fastWrite = it }
                                )
                                Text("อัดเร็ว 62500 (แนะนำ • เหมือนโปรแกรม PC) • ถ้ากล่องไม่รับจะใช้ 10400 ให้เอง", fontSize = 11.sp)
                            }
                        }
                    }
                    // The recovery mode section appears only for the second protocol key;
                    // manualRecovery is still passed to flashBin whichever protocol is selected.
                    if (selectedProtocol == "shindengen") {
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth().background(Color(0xFF17364D), RoundedCornerShape(4.dp)).padding(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = manualRecovery, onCheckedChange = { manualRecovery = it })
                            Column(modifier = Modifier.padding(start = 4.dp)) {
                                Text("🔧 Recovery Mode", color = Color(0xFFFF9100), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text("ใช้เมื่อ ECU brick / ID ลงท้าย 0000", fontSize = 9.sp, color = Color.Gray)
                            }
                        }
                        // Detection suggested recovery mode but the user turned it off, so the
                        // dialog shows a red reminder.
                        if (detectedRecovery && !manualRecovery) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text("⚠️ แนะนำให้เปิด Recovery Mode!", color = Color.Red, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            },
        )
    }

    // Shown only on the table-list screen, and only when not blank.
    val autoCatalogStatus by viewModel.autoCatalogStatus.collectAsState()
    // Full-screen editing resets whenever another table is selected.
    var isFullscreen by remember(selectedTable) { mutableStateOf(false) }

    // The picker needs a loaded XDF; it is opened from the editor or by tapping the header title
    // while a table is selected.
    if (showTablePicker && xdfFile != null) {
        Dialog(
            onDismissRequest = { showTablePicker = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Dialog default width is disabled so the surface can take 92% of the width and 94% of
            // the height.
            Surface(
                modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.94f),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF111C2B),
            ) {
                Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                    OutlinedTextField(
                        value = tableQuery,
                        onValueChange = { tableQuery = it },
                        placeholder = { Text("ค้นหาตาราง") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Weight lets the list take whatever height the search field leaves; tables
                    // appear in XDF order, unlike the sorted inline list.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        items(xdfFile?.tables.orEmpty().filter { it.title.contains(tableQuery, ignoreCase = true) }) { table ->
                            Text(
                                table.title,
                                color = if (table == selectedTable) Color(0xFF65D8FF) else Color.White,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Choosing a table closes the picker; the new
                                        // selectedTable also resets isFullscreen through its
                                        // remember key.
                                        viewModel.selectTable(table)
                                        showTablePicker = false
                                    }
                                    .padding(vertical = 12.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    // Back only leaves fullscreen here; when not fullscreen, back goes to other handlers, and the
    // header arrow clears the table or calls onBack.
    BackHandler(enabled = isFullscreen) {
        isFullscreen = false
    }

    // A Box is used so the flash progress overlay added last is drawn on top of the whole screen.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(horizontal = 10.dp, vertical = 2.dp)
        ) {
            // Header (Back + Table Title)
            if (!isFullscreen) {
                // The header is hidden in fullscreen, leaving the editor the full height.
                Row(modifier = Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The arrow steps back one level: from a table to the list, and only from the
                    // list out of the screen.
                    IconButton(onClick = { if (selectedTable != null) viewModel.selectTable(null) else onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // Tapping the title opens the table picker, but only when a table is
                        // selected.
                        Text(
                            selectedTable?.title ?: "จูนรถของคุณ",
                            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable(enabled = selectedTable != null) { showTablePicker = true }
                        )
                        if (selectedTable == null) Text("เลือกตารางเพื่อจูน", fontSize = 12.sp, color = Color(0xFF98A4B9))
                    }
                    // Save and flash need a loaded bin; both are disabled during a flash, and
                    // flash also needs a connection.
                    if (binManager != null) {
                        TextButton(
                            onClick = { viewModel.saveModifiedBin(context) },
                            enabled = updateProgress == null
                        ) { Text("บันทึก") }
                        Button(
                            onClick = { showFlashConfirm = true },
                            enabled = isConnected && updateProgress == null,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE34869)),
                            contentPadding = PaddingValues(horizontal = 14.dp)
                        ) { Text("อัดเข้า ECU") }
                    }
                    Box {
                        // The menu is locked during a flash so files cannot be swapped mid-write.
                        IconButton(onClick = { showFileMenu = true }, enabled = updateProgress == null) {
                            Icon(Icons.Default.MoreVert, "เมนูไฟล์", tint = Color.White)
                        }
                        // Opening a BIN or XDF clears the selected table first so the editor is
                        // not left holding a table from the previous files.
                        DropdownMenu(expanded = showFileMenu, onDismissRequest = { showFileMenu = false }) {
                            DropdownMenuItem(
                                text = { Text("คลังไฟล์") },
                                onClick = {
                                    showFileMenu = false
                                    openCatalog()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("เปิดไฟล์ BIN") },
                                onClick = {
                                    showFileMenu = false
                                    viewModel.selectTable(null)
                                    onLoadBin()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("เปิดไฟล์ XDF") },
                                onClick = {
                                    showFileMenu = false
                                    viewModel.selectTable(null)
                                    onLoadXdf()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("ไฟล์จูนที่บันทึกไว้") },
                                onClick = {
                                    showFileMenu = false
                                    showLibrary = true
                                }
                            )
                            HorizontalDivider()
                            // Reading the ECU ID needs a connection and a null flashStatus.
                            DropdownMenuItem(
                                text = { Text("อ่าน ECU ID") },
                                onClick = {
                                    showFileMenu = false
                                    bluetoothService.readEcuId()
                                },
                                enabled = isConnected && flashStatus == null
                            )
                        }
                    }
                }
            }

            if (selectedTable == null && autoCatalogStatus.isNotBlank()) {
                Text(autoCatalogStatus, color = Color(0xFF65D8FF), fontSize = 12.sp, maxLines = 2)
            }

            // File summary row; the size uses integer division, e.g. 524288 bytes shows 512 KB and
            // 1000 bytes shows 0 KB, and a blank label falls back to the literal BIN.
            if (binManager != null && selectedTable == null) {
                Row(modifier = Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.FolderOpen, null, modifier = Modifier.size(20.dp), tint = Color(0xFF65D8FF))
                    Text(
                        "  ${activeFileLabel.ifBlank { "BIN" }} · ${binManager!!.binData.size / 1024} KB",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFB4C4DA), fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    TextButton(onClick = openCatalog) { Text("คลังไฟล์") }
                }
            }

            // The list and editor need both files; otherwise the setup screen is shown.
            if (xdfFile != null && binManager != null) {
                if (selectedTable == null) {
                    // Remembered inside this branch, so the dialog flag is forgotten and comes
                    // back false after a table is opened and closed.
                    var showPremium by remember { mutableStateOf(false) }
                    val premiumUndo by viewModel.premiumUndoAvailable.collectAsState()
                    if (showPremium) {
                        // The second callback closes the dialog and opens the table it reports.
                        PremiumQuickTuneDialog(
                            viewModel,
                            xdfFile!!,
                            binManager!!,
                            { showPremium = false },
                            { table ->
                                showPremium = false
                                viewModel.selectTable(table)
                            }
                        )
                    }
                    // The premium card opens the quick-tune dialog and cannot be tapped during a
                    // flash.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clickable(enabled = updateProgress == null) { showPremium = true },
                        shape = RoundedCornerShape(18.dp),
                        color = Color(0xFF1A1636),
                        border = BorderStroke(1.dp, Color(0xFF6D5BD0)),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("💎 จูนด่วน Premium", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                Text("30 รูปแบบ • น้ำมัน + ไฟพร้อมกัน • รอบตัด • แบบโปรแกรม PC", color = Color(0xFFB9A8FF), fontSize = 12.sp)
                            }
                            if (premiumUndo) {
                                // undoPremiumTune returns false when the undo cannot be applied,
                                // which shows a toast instead of changing anything.
                                TextButton(onClick = {
                                    if (!viewModel.undoPremiumTune()) {
                                        Toast.makeText(context, "คืนค่าไม่ได้ เพราะไฟล์เปลี่ยนไปแล้ว", Toast.LENGTH_SHORT).show()
                                    }
                                }) { Text("คืนค่า") }
                            }
                            Icon(Icons.Default.ChevronRight, null, tint = Color(0xFFB9A8FF))
                        }
                    }
                    OutlinedTextField(
                        value = tableQuery,
                        onValueChange = { tableQuery = it },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        placeholder = { Text("ค้นหาตาราง") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(18.dp),
                    )
                    // The first group label means no group filter; like showPremium, this choice
                    // resets after leaving the list for the editor.
                    var tableGroup by remember { mutableStateOf("ทั้งหมด") }
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Chip counts use the group alone and ignore the search text, with the
                        // first label counting every table.
                        listOf("ทั้งหมด", "น้ำมัน", "ไฟจุดระเบิด", "รอบตัด", "แกนตาราง", "ตารางอื่น ๆ").forEach { group ->
                            FilterChip(
                                selected = tableGroup == group,
                                onClick = { tableGroup = group },
                                label = {
                                    val count = xdfFile!!.tables.count { group == "ทั้งหมด" || tuneTableGroup(it) == group }
                                    Text("$group · $count")
                                }
                            )
                        }
                    }
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        item { Text("ตาราง", color = Color(0xFF98A4B9), fontSize = 12.sp) }
                        // The list filters by both search text and group, then sorts by title.
                        val tables = xdfFile!!.tables
                            .filter {
                                it.title.contains(tableQuery, ignoreCase = true) &&
                                    (tableGroup == "ทั้งหมด" || tuneTableGroup(it) == tableGroup)
                            }
                            .sortedBy { it.title }
                        items(tables) { table ->
                            Text(
                                table.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.selectTable(table) }
                                    .padding(vertical = 12.dp)
                            )
                        }
                        // Flags are filtered by search text only; the group chips do not apply to
                        // them.
                        item { Text("Flags", color = Color(0xFF98A4B9), fontSize = 12.sp) }
                        val flags = xdfFile!!.flags.filter { it.title.contains(tableQuery, ignoreCase = true) }
                        // The switch shows the bit as read from the current bin and writes changes
                        // through the view model.
                        items(flags.size) { index -> TuningFlagItem(flags, binManagerState, viewModel)(this, index) }
                    }
                } else {
                    // The lambdas toggle fullscreen, open the picker, save, and open the flash
                    // confirm; both non-null assertions rest on the checks of this branch.
                    TableEditor(
                        isConnected,
                        isFullscreen,
                        { isFullscreen = !isFullscreen },
                        { showTablePicker = true },
                        { viewModel.saveModifiedBin(context) },
                        { showFlashConfirm = true },
                        selectedTable!!,
                        binManager!!,
                        tableScale,
                        viewModel,
                    ) { row, col, value ->
                        selectedTable?.let { viewModel.setTableCell(it, row, col, value) }
                    }
                }
            } else {
                // Setup screen shown until both a BIN and an XDF are loaded.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFF181D27)) {
                        Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(Icons.Default.FolderOpen, null, modifier = Modifier.size(38.dp), tint = Color(0xFF65D8FF))
                            Text("เริ่มจากไฟล์รถของคุณ", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            Text("เลือกรุ่นจากคลังไฟล์ในแอป หรือเปิด BIN และ XDF ที่คุณมี แล้วเลือกตารางที่ต้องการจูน", color = Color(0xFF98A4B9), fontSize = 14.sp)
                            Button(
                                onClick = openCatalog,
                                modifier = Modifier.fillMaxWidth().height(52.dp),
                                shape = RoundedCornerShape(16.dp)
                            ) { Text("เปิดคลังไฟล์") }
                        }
                    }
                    // Step cards carry a code, a label and a ready flag taken from whether that
                    // file is loaded.
                    listOf(
                        Triple("01", "ไฟล์ BIN", binManager != null),
                        Triple("02", "ตาราง XDF", xdfFile != null)
                    ).forEach { (step, label, ready) ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The step code picks the loader: the first card opens a BIN and
                                // the second an XDF, even if one is already loaded.
                                if (step == "01") onLoadBin() else onLoadXdf()
                            },
                            shape = RoundedCornerShape(20.dp),
                            color = Color(0xFF181D27)
                        ) {
                            Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(step, color = Color(0xFF65D8FF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Column(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                                    Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        if (ready) "พร้อมใช้งาน" else "แตะเพื่อเลือกจากโทรศัพท์",
                                        color = if (ready) Color(0xFF59DBAA) else Color(0xFF98A4B9),
                                        fontSize = 12.sp
                                    )
                                }
                                Icon(Icons.Default.ChevronRight, null, tint = Color(0xFF98A4B9))
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }

        // The overlay is shown whenever updateProgress is non-null, together with the flash
        // status.
        updateProgress?.let { progress ->
            FlashProgressScreen(progress, flashStatus, "กำลังอัดไฟล์เข้า ECU")
        }
    }
}
