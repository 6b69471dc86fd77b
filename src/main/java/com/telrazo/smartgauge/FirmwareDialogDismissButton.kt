/*
 * A text button with a fixed label that calls the given dismiss callback when tapped.
 */
package com.telrazo.smartgauge

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun FirmwareDialogDismissButton(onDismissFirmwareDialog: () -> Unit) {
    TextButton(onClick = onDismissFirmwareDialog) {
        Text("ปิด")
    }
}
