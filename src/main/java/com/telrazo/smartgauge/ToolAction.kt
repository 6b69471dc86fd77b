package com.telrazo.smartgauge

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A tool entry: icon, title, subtitle, tint colour and click handler. */
internal class ToolAction(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val tint: Color,
    val onClick: () -> Unit,
)
