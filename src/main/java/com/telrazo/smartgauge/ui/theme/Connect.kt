/*
 * The app's dark navy cockpit palette, shared by the splash, the workspace, the cockpits and the
 * tuning screens. Text colours run from text (brightest) through muted to faint.
 */
package com.telrazo.smartgauge.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Connect {
    val bg = Color(0xFF060B14)
    val ink = Color(0xFF050A12)
    val panel = Color(0xFF0E1726)
    val panelHi = Color(0xFF16233A)
    val stroke = Color(0xFF24344D)
    val strokeSoft = Color(0xFF1A283D)
    val text = Color(0xFFEAF2FF)
    val textLo = Color(0xFFB7C4D8)
    val muted = Color(0xFF8A99B0)
    val faint = Color(0xFF5D6B80)
    val soft = Color(0xFFD4DEEE)
    val white = Color(0xFFFFFFFF)
    val red = Color(0xFFFF4D5E)
    val green = Color(0xFF2FD67B)
    val amber = Color(0xFFFFB020)
    val cyan = Color(0xFF22C7FF)
    val blue = Color(0xFF3D7BFF)
    val violet = Color(0xFF9B6BFF)
    val panelBrush = Brush.verticalGradient(listOf(panelHi, panel))
    val accentBrush = Brush.horizontalGradient(listOf(blue, cyan))
}
