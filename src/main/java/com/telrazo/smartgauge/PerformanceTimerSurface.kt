/*
 * Draws a rounded dark card for a timed run: a status line, a large time readout, a caption, and a
 * row with distance and top speed. All values are fixed constructor parameters, so the card
 * changes only when a new instance is built with new values and Content() runs again. The compact
 * flag picks smaller padding, font size and line height. The ready flag replaces the time with
 * "READY" and changes the caption.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds one snapshot of timer state; nothing here mutates it.
 */
class PerformanceTimerSurface(
    private val compact: Boolean,
    private val isTimerRunning: Boolean,
    private val ready: Boolean,
    private val accent: Color,
    private val seconds: Long,
    private val hundredths: Long,
    private val distanceM: Float,
    private val topSpeedDuringRun: Int
) {
    /**
     * Must be called from composition like any composable.
     */
    @Composable
    fun Content() {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFF0C1B2A)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(if (compact) 12.dp else 24.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The running check comes before ready, so if both are true the
                            // running label shows.
                            Text(
                                text = if (isTimerRunning) "● กำลังจับเวลา" else if (ready) "● พร้อม • รอรถออกตัว" else "พร้อมเริ่มการทดสอบ",
                                color = accent,
                                fontSize = 13.sp
                            )
                            // Ready hides the time entirely; otherwise %02d pads hundredths, e.g.
                            // seconds 4 and hundredths 7 print "4.07", and a hundredths value
                            // above 99 prints more than two digits.
                            Text(
                                text = if (ready) "READY" else "%d.%02d".format(seconds, hundredths),
                                color = Color.White,
                                fontSize = if (compact) 64.sp else 86.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = if (compact) 70.sp else 94.sp,
                                maxLines = 1
                            )
                            Text(
                                text = if (ready) "เริ่มนับเมื่อรถออกตัว" else "วินาที",
                                color = Color(0xFF91A4BC),
                                fontSize = 12.sp
                            )
                            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFF24394C))
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                                // Distance is rounded to whole metres with no decimals, e.g. 402.6
                                // prints "403".
                                TimerStatItem("ระยะทาง", "%.0f".format(distanceM), "m", Color(0xFF50E6AB))
                                TimerStatItem("ความเร็วสูงสุด", topSpeedDuringRun.toString(), "km/h", Color(0xFFFFD274))
                            }
                        }
                    }
    }
}

/** One figure of the timer card: a caption over the value and its unit, in the figure's colour. */
@Composable
fun TimerStatItem(label: String, value: String, unit: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color(0xFF91A4BC), fontSize = 11.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(" $unit", color = Color(0xFF91A4BC), fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
        }
    }
}
