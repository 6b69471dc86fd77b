/*
 * A composable splash brand block is stacked top-down: a shift-light strip driven by sweep, three
 * text lines in Connect theme colours, then a boot progress bar fed load and step. The compact
 * flag narrows both the strip and the bar by 20 dp.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

@Composable
private fun Brand(sweep: Float, compact: Boolean, load: Float, step: Int, align: Alignment.Horizontal) {
    // Every child follows the caller's horizontal alignment, which is also forwarded to
    // BootProgress so the bar lines up with the text.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = align) {
        ShiftLights(sweep, if (compact) 220.dp else 240.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            "ACMETUNE",
            color = Connect.text,
            fontSize = 34.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 7.sp,
        )
        Text(
            "C O N N E C T",
            color = Connect.cyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 4.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        Text(
            "ECU FLASH • LIVE DATA • TUNING",
            color = Connect.faint,
            fontSize = 10.sp,
            letterSpacing = 2.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        Spacer(Modifier.height(22.dp))
        // The bar stays 40 dp wider than the strip in either mode: 260 against 220 dp when
        // compact, and 280 against 240 dp otherwise.
        BootProgress(load, step, if (compact) 260.dp else 280.dp, align)
    }
}
