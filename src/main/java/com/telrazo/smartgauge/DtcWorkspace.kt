/*
 * Draws a full-screen Compose screen for reading and clearing trouble codes, with a header, a left
 * panel showing the code text and a right column of actions. It keeps no code data of its own.
 * Reading and clearing go out through the onRead and onClear callbacks, and the result comes back
 * only when the caller recomposes with a new dtcText. Three local flags open overlay dialogs: the
 * clear confirmation, the code meanings, and the flash counter, which is the only part given the
 * bluetoothService. Both the system back gesture and the back icon call onClose.
 */
package com.telrazo.smartgauge

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * connected decides which actions are enabled and which badge colour is shown. dtcText is passed
 * unchanged to DtcTextBlock, so any formatting or empty-state text must come from the caller or
 * from that block.
 */
@Composable
fun DtcWorkspace(
    connected: Boolean,
    dtcText: String,
    onRead: () -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
    bluetoothService: BluetoothService
) {
    // These flags use remember rather than rememberSaveable, so an open dialog closes when the
    // composable leaves composition or the activity is recreated.
    var confirming by remember { mutableStateOf(false) }
    var showCounter by remember { mutableStateOf(false) }
    var showMeanings by remember { mutableStateOf(false) }

    // While this screen is composed, the system back press goes to onClose instead of the default
    // back behaviour, matching the arrow icon in the header.
    BackHandler(onBack = onClose)

    // Each dialog gets a lambda that resets its own flag. That lambda is the only way besides the
    // buttons below to change these flags, so a dialog stays open until it calls it.
    if (showCounter) {
        FlashCountDialog(bluetoothService) { showCounter = false }
    }

    // Unlike the counter, this dialog is not gated on connected, because its button below has no
    // enabled condition.
    if (showMeanings) {
        DtcMeaningDialog { showMeanings = false }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF060C13),
        contentColor = Color.White
    ) {
        // The background is applied before padding, so the gradient fills the whole screen while
        // the content is inset by 18dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF071827),
                            Color(0xFF071019),
                            Color(0xFF03070B)
                        )
                    )
                )
                .padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "กลับหน้าตรวจเช็ก")
                }
                // A weight of 1f lets the title column take all width the icon and badge leave,
                // which pushes the badge to the far right.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "ตรวจและล้างโค้ดปัญหา",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "อ่านโค้ดและความหมายจากกล่องที่เชื่อมต่อ",
                        color = Color(0xFF8EAAC0),
                        fontSize = 11.sp
                    )
                }

                // The badge container colour switches with connected, independently of whatever
                // ConnectionBadge draws inside it.
                Surface(
                    shape = RoundedCornerShape(30.dp),
                    color = if (connected) Color(0xFF123D35) else Color(0xFF35252B)
                ) {
                    ConnectionBadge(connected = connected)
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // A weight of 1f gives this row all the height left after the header and the 18dp
            // spacer, so both panels below can fill it.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weights split the width that remains after the 14dp gap in a 1.45 to 1
                // ratio. For example, 490dp of remaining width gives about 290dp to this panel and
                // 200dp to the action column.
                Surface(
                    modifier = Modifier
                        .weight(1.45f)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFF0C1E2B),
                    border = BorderStroke(1.dp, Color(0xFF24516B))
                ) {
                    DtcTextBlock(connected = connected, dtcText = dtcText)
                }

                // The action column scrolls on its own, so the lower buttons stay reachable when
                // the screen height is smaller than the stacked controls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF102536),
                        border = BorderStroke(1.dp, Color(0xFF28556F))
                    ) {
                        DtcBootStatusCard()
                    }

                    // Reading calls onRead directly without confirmation, and it is disabled
                    // whenever connected is false.
                    Button(
                        onClick = onRead,
                        enabled = connected,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("อ่านโค้ดปัจจุบัน/สะสม")
                    }

                    // This button does not call onClear itself. It only sets confirming, so
                    // clearing always goes through the dialog at the end of the function.
                    OutlinedButton(
                        onClick = { confirming = true },
                        enabled = connected,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFFFF6F88)
                        ),
                        border = BorderStroke(1.dp, Color(0xFF8E3547))
                    ) {
                        Icon(Icons.Default.Warning, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("เคลียร์โค้ดและสถานะเสีย")
                    }

                    Text(
                        "การล้างโค้ดไม่ซ่อมสาเหตุ หากความผิดปกติยังอยู่ โค้ดจะกลับมาอีก",
                        color = Color(0xFF879BAC),
                        fontSize = 11.sp
                    )

                    // This button has no enabled condition, so the meanings can be opened while
                    // disconnected.
                    OutlinedButton(
                        onClick = { showMeanings = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(Icons.Default.MenuBook, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("ความหมายของโค้ดปัญหา")
                    }

                    // The flash counter requires a connection because it is handed the
                    // bluetoothService.
                    OutlinedButton(
                        onClick = { showCounter = true },
                        enabled = connected,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(Icons.Default.Speed, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("นับจำนวนไฟกะพริบ")
                    }

                }
            }
        }
    }

    // The confirm button first resets confirming and then calls onClear, so the dialog closes
    // before any work in onClear runs. Dismissing by tapping outside or pressing Cancel only
    // resets the flag and never clears codes. connected is not rechecked here, so a dialog opened
    // while connected still offers the clear after a disconnect.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("ยืนยันการเคลียร์โค้ด") },
            text = {
                Text("คำสั่งนี้จะเคลียร์โค้ดและสถานะเสียทั้งหมดใน ECU หากสาเหตุไฟ CEL ยังมีอยู่ หลังสตาร์ทเครื่องอาจขึ้นไฟเหลืองอีก ยืนยันหรือไม่?")
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirming = false
                        onClear()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD83D5B))
                ) {
                    Text("ยืนยัน เคลียร์โค้ด")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text("ยกเลิก")
                }
            }
        )
    }
}
