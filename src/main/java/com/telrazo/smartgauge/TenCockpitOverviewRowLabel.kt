/*
 * Draws one fixed glyph at 20sp in the caller's tint, meant to sit inside a row.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun TenCockpitOverviewRowLabel(scope: RowScope, tint: Color) { Text("\u2039", color = tint, fontSize = 20.sp) }
