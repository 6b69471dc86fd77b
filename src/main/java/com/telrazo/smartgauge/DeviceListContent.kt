/*
 * Draws the connection screen body: a status card for the current connection, a scan toggle
 * button, an empty-state hint and a scrollable list of found Bluetooth devices. The connection
 * name drives the card: a name starting with FT232 switches its colors and icon and hides the
 * connected dot, while other prefixes choose the blurb text. Taps are not handled here; they go to
 * the onScanClick and onDeviceClick callbacks supplied by the caller. The connected state comes
 * from BtClassicConnection.addrFlow, collected, both for the card dot and for the CONNECTED tag
 * on the matching list row. DeviceListDialog hosts it with the scanner and the service.
 */
package com.telrazo.smartgauge

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect

@Composable
internal fun DeviceListContent(
    isScanning: Boolean,
    foundDevices: Set<BluetoothDevice>,
    hasBtConnectPermission: Boolean,
    connectionName: State<String>,
    onScanClick: () -> Unit,
    onDeviceClick: (BluetoothDevice) -> Unit
) {
    val connectedAddress by BtClassicConnection.addrFlow.collectAsState()
    Column {
        // Computed once per composition and reused for the card fill, border, icon and the dot
        // check below; it is a prefix test, so any name beginning with FT232 counts.
        val isFt232 = connectionName.value.startsWith("FT232")
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            shape = RoundedCornerShape(18.dp),
            color = if (isFt232) Connect.green.copy(alpha = 0.10f) else Connect.panel,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, if (isFt232) Connect.green.copy(alpha = 0.35f) else Connect.strokeSoft)
        ) {
            Row(
                Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    painter = painterResource(if (isFt232) R.drawable.ic_signal_cable else R.drawable.ic_signal_bluetooth),
                    contentDescription = null,
                    tint = Connect.white,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(0.dp))

                // Weight 1 gives this column whatever width is left after the icon, dot and blurb,
                // so a long connection name is cut to one ellipsized line instead of pushing the
                // others out.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Connection: ${connectionName.value}",
                        color = Connect.white,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Connected dot (only for CLASSIC)
                if (!isFt232) {
                    // The dot is green whenever addrFlow holds any address and gray when it is
                    // null; it does not check which device that address belongs to.
                    val isConnected = connectedAddress != null
                    val connectedColor = if (isConnected) Connect.green else Color.Gray
                    Box(Modifier.size(8.dp).background(connectedColor, CircleShape))
                    Spacer(Modifier.width(6.dp))
                }

                val conn = connectionName.value
                // The prefixes are tested in order, FT232 first, and a name matching none of the
                // three gets the default prompt.
                val blurb = when {
                    conn.startsWith("FT232") -> "ใช้ FT232 USB Serial • 10400-8N1 • ไม่แทะ GPS"
                    conn.startsWith("BLE")   -> "NMEA ผ่าน BLE UART • heap-safe"
                    conn.startsWith("CLASSIC") -> "ใช้ Bluetooth Classic (SPP)"
                    else -> "กดเลือกอุปกรณ์ เพื่อให้สถานะชัดเจน"
                }
                Text(blurb, color = Connect.faint, style = MaterialTheme.typography.bodySmall)
            }
        }


        // Scan button
        Button(
            onClick = onScanClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isScanning) Connect.panel else Connect.cyan,
                contentColor   = if (isScanning) Connect.cyan else Color(0xFF041019)
            )
        ) {
            // The icon, the label and the button colors all follow isScanning, so one button reads
            // as start or stop; the click always calls onScanClick and the caller decides what
            // that means.
            val icon = if (isScanning) R.drawable.ic_scan_active else R.drawable.ic_scan
            Icon(painterResource(icon), null)
            Spacer(Modifier.width(8.dp))
            Text(if (isScanning) "STOP SCAN" else "SCAN")
        }

        Spacer(Modifier.height(10.dp))

        // Empty state
        if (foundDevices.isEmpty()) {
            // This text only shows when the set is empty, and it differs for scanning and idle;
            // the LazyColumn below is still composed with no items.
            Text(
                if (isScanning) "กำลังค้นหาอุปกรณ์ใกล้เคียง…" else "ยังไม่พบอุปกรณ์ • กดค้นหาเพื่อเริ่ม",
                color = Connect.faint,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp)
            )
        }

        // Device list
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The set is copied to a list on each composition, and items gets no key, so rows are
            // identified by their position in that list's iteration order.
            items(
                items = foundDevices.toList()
            ) { device ->
                val name = if (hasBtConnectPermission) device.name ?: "<unknown>" else "<hidden>"

                // mark the active device when it's CLASSIC SPP and connected
                val connectedClassic =
                    (connectedAddress == device.address)

                // clickable comes before padding, so the whole padded row reacts to taps, not just
                // the text, and passes this device to onDeviceClick.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onDeviceClick(device) }
                        .padding(vertical = 10.dp, horizontal = 6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).background(Connect.cyan, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = name,
                            color = Connect.white,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (connectedClassic) {
                            Spacer(Modifier.width(8.dp))
                            Text("CONNECTED", color = Connect.green, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // A start padding of 14dp lines the address up under the name: the 6dp dot
                    // plus the 8dp spacer.
                    Text(
                        device.address ?: "no address",
                        color = Connect.textLo,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 14.dp)
                    )
                }
            }
        }
    }
}

/**
 * The device list in a dialog: the scan button toggles the scanner (asking for the Bluetooth
 * permissions first when they are missing), and a tapped device is connected by the service.
 */
@Composable
internal fun DeviceListDialog(scanner: BluetoothScanner, service: BluetoothService, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    fun granted() = permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    var hasPermission by remember { mutableStateOf(granted()) }
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPermission = granted()
        if (hasPermission) scanner.startScanning()
    }
    val isScanning by scanner.isScanning.collectAsState()
    val foundDevices by scanner.foundDevices.collectAsState()
    val connectionName = service.connectionName.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { FirmwareDialogDismissButton(onDismiss) },
        containerColor = Connect.bg,
        text = {
            DeviceListContent(isScanning, foundDevices, hasPermission, connectionName,
                onScanClick = {
                    when {
                        isScanning -> scanner.stopScanning()
                        hasPermission -> scanner.startScanning()
                        else -> request.launch(permissions)
                    }
                },
                onDeviceClick = { device ->
                    scanner.stopScanning()
                    service.connect(device)
                    onDismiss()
                })
        },
    )
}
