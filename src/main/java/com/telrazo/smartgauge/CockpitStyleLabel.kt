/*
 * Shows a one-line, semibold 11sp caption giving the chosen cockpit style's position out of ten
 * and its name.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CockpitStyleLabel(style: Int, tint: Color) {
    // Style is zero-based and must be a valid cockpitNames index; for example, style 0 reads
    // "1/10" followed by two spaces and cockpitNames[0].
    Text("${style+1}/10  ${cockpitNames[style]}", color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}
