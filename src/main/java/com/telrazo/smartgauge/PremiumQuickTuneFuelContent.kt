/*
 * Renders the third step of the quick-tune card: a row of fuel buttons built from
 * premiumAfrGuide's keys, then the recommended AFR range for the chosen fuel. The choice lives in
 * the shared fuelState. A tap writes that fuel's key into it, and Compose recomposes,
 * recolouring the buttons and updating the range text. The range is shown as guidance only, and
 * nothing here writes tuning data.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

/** Step 3 card content: fuel type selector plus the recommended AFR range for the chosen fuel. */
internal class PremiumQuickTuneFuelContent(
    private val fuelState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        StepTitle(
            "3",
            "เลือกน้ำมันที่ใช้จริง",
        )
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, Connect.stroke, RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one button per key, in the map's iteration order, and equal weights split
            // the width evenly: three fuels get a third each.
            premiumAfrGuide.keys.forEach { fuel ->
                val active = fuel == fuelState.value
                // A button is active when its key equals the current state value, which gives it
                // the highlight background and white text.
                Box(
                    Modifier
                        .weight(1f)
                        .height(44.dp)
                        .background(if (active) Color(0xFF0E8F72) else Connect.panel)
                        .clickable { fuelState.value = fuel },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(fuel, color = if (active) Color.White else Connect.muted, fontWeight = FontWeight.Bold)
                }
            }
        }
        // getValue throws if fuelState holds a string that is not one of premiumAfrGuide's
        // keys, so the state must start and stay on a valid key. The result destructures into min
        // and max.
        val (afrMin, afrMax) = premiumAfrGuide.getValue(fuelState.value)
        // Both bounds are formatted through fmt. The text says the range is for checking real
        // readings and does not change the file.
        Text(
            "คำแนะนำ ${fuelState.value}: AFR ${fmt(afrMin)}–${fmt(afrMax)} • ใช้ดูตอนวัดจริง ไม่ได้แก้ค่าในไฟล์",
            color = Connect.muted,
            fontSize = 12.sp,
        )
    }
}
