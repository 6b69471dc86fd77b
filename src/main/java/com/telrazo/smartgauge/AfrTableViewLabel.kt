/*
 * Draws a fixed white bold text label whose font size follows the uiScale given at construction.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label of the reset button in the AFR table view.
internal class AfrTableViewLabel(
    private val uiScale: Float) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Font size scales linearly: a uiScale of 1.5 gives 10 * 1.5 = 15 sp, and 1.0 gives the
        // base 10 sp.
        Text(text = "\u0e23\u0e35\u0e40\u0e0b\u0e47\u0e15\u0e15\u0e32\u0e23\u0e32\u0e07", color = Color.White, fontSize = (10 * uiScale).sp, fontWeight = FontWeight.Bold)
    }
}
