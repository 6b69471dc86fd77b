/*
 * Shows what the app has read from the connected vehicle's ECU. It collects the view model's ECU
 * id and the Bluetooth service's connection, flash-count, progress and status flows, loads the
 * vehicle catalog once, and matches catalog entries against the ECU part number to choose a model
 * name and an asset image. The image is decoded on the IO dispatcher whenever the chosen asset
 * path changes. Both ECU buttons start reads on the service and are disabled while any flash work
 * is pending. The catalog button passes navigation to the caller.
 */
package com.telrazo.smartgauge

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ConnectedVehicleView(viewModel: MainViewModel, service: BluetoothService, onOpenCatalog: () -> Unit) {
    val context = LocalContext.current
    val ecuId by viewModel.ecuId.collectAsState()
    val connected by service.isConnected.collectAsState()
    val connectionName by service.connectionName.collectAsState()
    val flashState by service.flashCountState.collectAsState()
    val progress by service.updateProgress.collectAsState()
    val status by service.flashStatus.collectAsState()
    // The identity is rebuilt from ecuId on every recomposition, and its id and part may each be
    // null.
    val identity = connectedVehicleIdentity(ecuId)
    var catalog by remember { mutableStateOf<List<CatalogModel>>(emptyList()) }

    LaunchedEffect(Unit) {
        // The Unit key runs this load once per entry into composition. If the read fails, the list
        // stays empty, so nothing matches and the name and image placeholders are shown.
        catalog = withContext(Dispatchers.IO) { runCatching { readVehicleCatalog(context) }.getOrDefault(emptyList()) }
    }

    // Catalog entries are matched on the first token of the part number read from the ECU
    val part = identity.part
    // The comparison ignores case: part "ABC 123" gives the token "ABC", which matches an ecuCode
    // of "abc". When disconnected or with no part, the list is empty.
    val matches = if (connected && part != null) catalog.filter { it.ecuCode.equals(part.substringBefore(' '), true) } else emptyList()
    // singleOrNull yields a name only when every matching entry with a non-blank name agrees on
    // one value. Two different names give null, and the placeholder is shown instead.
    val vehicleName = matches.map { it.name }.filter { it.isNotBlank() }.distinct().singleOrNull()
    val image = matches.map { it.image }.filter { it.isNotBlank() }.distinct().singleOrNull()
    // Keying remember on image resets the bitmap to null when the path changes, so the previous
    // model's picture is not shown while the new one decodes.
    var bitmap by remember(image) { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(image) {
        bitmap = withContext(Dispatchers.IO) {
            // inSampleSize = 2 decodes at half width and half height, a quarter of the pixels. A
            // null path, a missing asset or a failed decode all leave the bitmap null.
            image?.let { runCatching { context.assets.open(it).use { input -> BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 2 })?.asImageBitmap() } }.getOrNull() }
        }
    }
    // The service is only asked for a count when connected and not busy. While busy, the row shows
    // the reading text instead.
    val flashCount = if (connected && !flashState.busy) service.currentVehicleFlashCount() else null
    // Capturing is allowed only when no update progress, no flash status, no busy read and no
    // pending verification exist.
    val canCaptureFlash = progress == null && status == null && !flashState.busy && !flashState.awaitingVerification

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1115)).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header has three cases: connected with an ECU id, connected but still waiting for
        // ECU data, and not connected.
        Text(if (connected && identity.id != null) "✓ เชื่อมต่อรถสำเร็จ" else if (connected) "เชื่อมสายแล้ว • ยังรอข้อมูล ECU" else "ยังไม่ได้เชื่อมต่อรถ",
            color = if (connected && identity.id != null) Color(0xFF65E8C1) else Color(0xFF65D8FF),
            fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(if (connected) "ข้อมูลที่อ่านได้จาก ECU • $connectionName" else "เสียบสายและเปิดกุญแจเพื่ออ่านข้อมูลรถ",
            color = Color(0xFF65D8FF), fontSize = 12.sp)

        Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF112638))) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(180.dp).background(Color(0xFF0E171C), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    bitmap?.let {
                        Image(it, "ภาพรุ่นรถที่ตรงรหัสกล่อง", Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
                    } ?: Text("ยังไม่มีภาพรุ่นรถนี้", color = Color(0xFF65D8FF), fontSize = 13.sp)
                }
                VehicleInfoRow("รุ่นรถ", if (connected && vehicleName != null) vehicleName else "ยังไม่พบชื่อรุ่นรถ")
                // The part and id rows show placeholders when disconnected, even if an identity is
                // still held.
                VehicleInfoRow("รหัสกล่อง", if (connected) identity.part ?: "ยังไม่พบรหัสกล่อง" else "ยังไม่พบรหัสกล่อง")
                VehicleInfoRow("ECU ID", if (connected) identity.id ?: "ยังอ่านไม่ได้" else "ยังอ่านไม่ได้")
                val flashText = when {
                    flashState.busy -> "กำลังอ่าน..."
                    flashCount != null -> "$flashCount ครั้ง"
                    else -> "อ่านไม่ได้"
                }
                // The value is green when a count is available and yellow for both the reading and
                // unreadable cases.
                VehicleInfoRow("จำนวนการแฟลช", flashText, if (flashCount != null) Color(0xFF65E8C1) else Color(0xFFFFCF42))
                // detectRecoveryMode is queried during composition. Its warning and its effect on
                // the button below only apply once an id has been read.
                if (connected && identity.id != null && service.detectRecoveryMode()) {
                    Text("กล่องอยู่ในโหมดกู้คืน • รหัสที่แสดงเป็นค่าที่อ่านได้จริง ยังไม่ยืนยันรุ่นย่อยหรือจำนวนแฟลช",
                        color = Color(0xFFFFCF42), fontSize = 12.sp)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ service.readEcuId() }, Modifier.weight(1f), enabled = connected && canCaptureFlash) { Text("ตรวจ ID ECU") }
                    // Recording the count needs more than the id check: an id, a part number,
                    // capture allowed and no recovery mode.
                    OutlinedButton({ service.readFlashCount() }, Modifier.weight(1f),
                        enabled = connected && identity.id != null && canCaptureFlash && identity.part != null && !service.detectRecoveryMode()) { Text("บันทึกผล") }
                }
            }
        }
        Button(onOpenCatalog, Modifier.fillMaxWidth()) { Text("อ่านไฟล์ที่จดไว้") }
        Text("ไฟล์ที่เปิดจูนแยกจากข้อมูลรถที่อ่านได้ การเลือกไฟล์เองไม่ได้ยืนยันว่าไฟล์ตรงกับกล่อง",
            color = Color(0xFF97B0C3), fontSize = 12.sp)
    }
}

/**
 * The label column has a fixed 100dp width, so values line up across rows. The value takes the
 * rest of the width and defaults to white.
 */
@Composable
private fun VehicleInfoRow(label: String, value: String, color: Color = Color.White) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFF9BBCD1), fontSize = 12.sp, modifier = Modifier.width(100.dp))
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
    }
}
