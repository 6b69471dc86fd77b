/*
 * Shows one of three screens chosen from the license manager's state: the authorized app content,
 * a spinner while the license is being checked, or a login screen when locked. LicenseGate
 * collects the manager's state flow and recomposes on every emission, so a switch to Authorized
 * swaps in the app content with no further call. The login screen holds the key and order-number
 * inputs as local state and hands them, with their setters, to the right-hand card along with the
 * manager.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LicenseGate(manager: LicenseManager, onAuthorized: @Composable () -> Unit) {
    val state by manager.state.collectAsState()
    // Binding the value to current lets Kotlin smart-cast it to Locked, so that branch can pass
    // the locked state's data on; a delegated property cannot be smart-cast this way.
    when (val current = state) {
        is LicenseUiState.Authorized -> onAuthorized()
        LicenseUiState.Checking -> LicenseCheckingScreen()
        is LicenseUiState.Locked -> LicenseLoginScreen(current, manager)
    }
}

@Composable
private fun LicenseCheckingScreen() {
    // The spinner and status text are centred on a full-screen dark background until the state
    // leaves Checking.
    Box(Modifier.fillMaxSize().background(Color(0xFF030A12)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color(0xFF22C7FF))
            Spacer(Modifier.height(18.dp))
            Text("กำลังตรวจลายเซ็นใช้งาน...", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LicenseLoginScreen(locked: LicenseUiState.Locked, manager: LicenseManager) {
    val context = LocalContext.current
    // Keyed on savedKey, so a new Locked state carrying a different saved key resets the field to
    // it, while an unchanged key keeps what the user typed.
    var key by remember(locked.savedKey) { mutableStateOf(locked.savedKey) }
    // These two have no key, so they keep their values across new Locked states for as long as
    // this screen stays composed.
    var orderNumber by remember { mutableStateOf("") }
    var useOrderNumber by remember { mutableStateOf(false) }
    val cyan = Color(0xFF25CCFF)
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF02070D), Color(0xFF061A2A), Color(0xFF03101B))
                )
            )
            .padding(24.dp)
    ) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weights 0.72 and 1.55 share the width left after the 22dp gap, so the left card
            // gets about 32% (0.72 / 2.27) and the right card about 68%.
            Surface(
                Modifier.weight(0.72f).fillMaxHeight(),
                shape = RoundedCornerShape(24.dp), color = Color(0xFF061B2B), border = BorderStroke(1.dp, Color(0xFF12628B))
            ) {
                LicenseGateLeftCard(cyan)
            }
            Surface(
                Modifier.weight(1.55f).fillMaxHeight(),
                shape = RoundedCornerShape(24.dp), color = Color(0xE60A1A2A), border = BorderStroke(1.dp, Color(0xFF22B779))
            ) {
                // The inputs are hoisted here and passed as value plus setter lambda pairs, so the
                // right card changes them only through these setters.
                LicenseGateRightCard(
                    manager, cyan, key, { key = it }, locked, context,
                    useOrderNumber, { useOrderNumber = it }, orderNumber, { orderNumber = it }
                )
            }
        }
    }
}

@Composable
private fun LicenseGateLeftCard(cyan: Color) {
    Column(Modifier.fillMaxSize().padding(26.dp), verticalArrangement = Arrangement.Center) {
        Text("SmartGauge", color = cyan, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(10.dp))
        Text("ลายเซ็นใช้งานผูกกับรหัสประจำเครื่องนี้", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("ตรวจแล้วใช้งานออฟไลน์ได้ 7 วัน", color = Color(0xFF9FB3C8), fontSize = 13.sp)
    }
}
