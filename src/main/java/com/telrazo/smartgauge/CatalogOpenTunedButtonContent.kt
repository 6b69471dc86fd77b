package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// "Open a tuned file" button content
internal val CatalogOpenTunedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.FolderOpen,
        contentDescription = null,
        tint = CatalogAccent
    )
    Spacer(modifier = Modifier.width(10.dp))
    Text(
        text = "เปิดไฟล์ที่จูนแล้ว มาจูนต่อ",
        color = CatalogAccent,
        fontWeight = FontWeight.Bold
    )
}
