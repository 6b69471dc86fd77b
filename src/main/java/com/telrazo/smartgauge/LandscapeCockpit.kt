/*
 * Draws a full-screen landscape dashboard from live engine readings passed in by the caller. It
 * shows a segmented rpm bar, a large central speed figure flanked by four value cards, and a
 * footer with session peaks. While connected is false, every live reading shows a dash instead of
 * a number. Peak speed and rpm live in remembered state, raised by an effect keyed on connected,
 * speed and rpm, and cleared only by RESET. Style switching is left entirely to the onStyle
 * callback.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
fun LandscapeCockpit(
    connected: Boolean,
    rpm: Int,
    speed: Int,
    coolantTemp: Int,
    tps: Float,
    afr: Float,
    voltage: Float,
    accent: Color,
    onStyle: () -> Unit,
    styleName: String,
) {
    // Only clamps the bar fill; the 0 to 12 scale labels and the "12,000" text are separate
    // literals that must be changed alongside it.
    val maxRpm = 12_000
    var peakSpeed by remember { mutableIntStateOf(0) }
    var peakRpm by remember { mutableIntStateOf(0) }
    // The effect reruns whenever any key changes, but while disconnected it leaves the peaks
    // alone. Because max starts from 0, negative readings never lower a peak.
    LaunchedEffect(connected, speed, rpm) {
        if (connected) {
            peakSpeed = max(peakSpeed, speed)
            peakRpm = max(peakRpm, rpm)
        }
    }

    // Radial gradient from a faint tint of accent to near-black, with a radius of 950 px around
    // the centre.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(accent.copy(alpha = .10f), Color(0xFF080D15)), radius = 950f))) {
        Canvas(Modifier.fillMaxSize()) {
            // Twenty-one vertical lines at i/20 of the width include both edges and give 20
            // columns; nine horizontal lines give 8 rows.
            repeat(21) { i -> drawLine(Color.White.copy(alpha = .025f), Offset(size.width * i / 20, 0f), Offset(size.width * i / 20, size.height)) }
            repeat(9) { i -> drawLine(Color.White.copy(alpha = .025f), Offset(0f, size.height * i / 8), Offset(size.width, size.height * i / 8)) }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 4.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                Text("ENGINE RPM", color = accent, fontSize = 10.sp, letterSpacing = 2.sp)
                Text("${if (connected) rpm else "—"}  /  12,000", color = Color(0xFFA0ADC0), fontSize = 10.sp)
            }
            // 60 segments of 200 rpm each; the last 10 form the red zone
            Canvas(Modifier.fillMaxWidth().height(20.dp).padding(vertical = 5.dp)) {
                // Segment width is the width left after 59 gaps, split 60 ways. For example, 1200
                // px with a 6 px gap gives (1200 - 354) / 60 = 14.1 px.
                val gap = 3.dp.toPx(); val segW = (size.width - gap * 59) / 60
                repeat(60) { i ->
                    val redZone = i >= 50
                    val c = if (redZone) Color(0xFFFF647D) else accent
                    // The lit count is rpm clamped to 0..12000, then integer-divided by 200. For
                    // example, 10,450 rpm gives 52, which lights segments 0 to 51, including the
                    // first two red ones. Unlit segments stay at 13% alpha.
                    drawRoundRect(
                        if (connected && i < rpm.coerceIn(0, maxRpm) / 200) c else c.copy(alpha = .13f),
                        Offset(i * (segW + gap), 0f),
                        Size(segW, size.height),
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                // SpaceBetween spreads 13 labels across the full width, one per thousand rpm,
                // matching every fifth segment boundary.
                for (i in 0..12) Text(i.toString(), color = Color(0xFF7A8699), fontSize = 9.sp)
            }
            // weight(1f) gives this row all the height left after the bar, the labels and the
            // fixed 38 dp footer.
            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    CockpitValue("คันเร่ง", formatValue(connected, tps), "% TPS", Color(0xFF5FE2B0))
                    CockpitValue("อากาศ / น้ำมัน", formatValue(connected, afr), "AFR", accent)
                }
                // A weight of 1.6 against 1 on each side gives the speed column about 44% of the
                // width left after spacing.
                Column(Modifier.weight(1.6f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (connected) "LIVE SPEED" else "รอเชื่อมต่อรถ", color = Color(0xFF8491A5), fontSize = 11.sp, letterSpacing = 2.sp)
                    Text(if (connected) speed.toString() else "—", color = Color.White, fontSize = 86.sp, fontWeight = FontWeight.Black, lineHeight = 90.sp)
                    Text("ก ม . / ช ม .", color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("${if (connected) rpm else "—"}  RPM", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    CockpitValue("ความร้อนเครื่องยนต์", if (connected) coolantTemp.toString() else "—", "°C", Color(0xFFFFC568))
                    CockpitValue("แบตเตอรี่", formatValue(connected, voltage), "V", Color(0xFF70DFFF))
                }
            }
            Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
                // Peaks stay visible after disconnection, holding the last session's values.
                Text("MAX  $peakSpeed km/h   ·   $peakRpm RPM", modifier = Modifier.weight(1f), color = Color(0xFF8491A5), fontSize = 10.sp)
                // After a reset, the peaks remain 0 until connected, speed or rpm changes and the
                // effect runs again.
                TextButton(onClick = { peakSpeed = 0; peakRpm = 0 }) { Text("RESET") }
                TextButton(onClick = onStyle) { Text("สีหน้าปัด · $styleName", color = accent, fontSize = 10.sp) }
            }
        }
    }
}

/**
 * Non-finite values also show a dash. "%.1f" rounds, so 14.67 becomes "14.7", and it uses the
 * default locale, so the decimal separator may be a comma.
 */
private fun formatValue(connected: Boolean, value: Float): String = if (!connected || value.isInfinite() || value.isNaN()) "—" else "%.1f".format(value)

/**
 * The unit text is bottom-aligned and padded by 5 dp so it sits near the baseline of the larger
 * value.
 */
@Composable private fun CockpitValue(label: String, value: String, unit: String, tint: Color) = Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFF111A26).copy(alpha = .85f)) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, color = tint, fontSize = 11.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("  $unit", color = Color(0xFF97A5BA), fontSize = 10.sp, modifier = Modifier.padding(bottom = 5.dp))
        }
    }
}
