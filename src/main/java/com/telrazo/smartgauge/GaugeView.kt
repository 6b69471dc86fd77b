/*
 * Draws a vehicle dashboard in Compose: a central arc gauge for rpm with the speed as large text,
 * smaller arc and ring gauges, labelled data tiles, a multi-series line chart and a slanted rpm
 * bar. Each gauge composable feeds its raw input through a spring animation, then uses the
 * animated value both to size canvas arcs and paths and to fill its text, so the drawing and the
 * numbers move together. Sizes are worked out from the space the parent gives, through
 * BoxWithConstraints or the canvas size. No state is kept between these composables.
 */
package com.telrazo.smartgauge

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme
import kotlin.math.cos
import kotlin.math.sin

/**
 * Replaces NaN or either infinity with the fallback and returns every finite value unchanged, so
 * later arithmetic and animation get a usable float.
 */
private fun safeOr(value: Float, fallback: Float = 0f): Float =
    if (value.isInfinite() || value.isNaN()) fallback else value
/**
 * Clamps negative inputs to zero, so rpm and speed never animate below zero. Positive values and
 * zero pass through unchanged.
 */
private fun safeNonNegative(value: Int): Int = if (value < 0) 0 else value

/**
 * Takes the raw rpm and speed, animates both, and stacks text over a canvas in one centred box.
 * The canvas draws a halo track, a base track, an rpm-coloured progress arc with a glow, and
 * eleven ticks. The text column shows the speed, its unit, and the rpm with its unit.
 */
@Composable
fun CenterGauge(rpm: Int, speed: Int, modifier: Modifier = Modifier, maxRpm: Float = 10000f) {
    // A maxRpm that is not finite or not positive falls back to 10000, so the progress division
    // below never uses zero, a negative or NaN.
    val safeMaxRpm = if (maxRpm.isInfinite() || maxRpm.isNaN() || maxRpm <= 0f) 10000f else maxRpm
    // The spring has damping 0.75 and stiffness 200, so the needle overshoots a little and
    // settles. The speed uses a stiffer spring and a whole-number animation.
    val animatedRpm by animateFloatAsState(safeOr(safeNonNegative(rpm).toFloat(), 0f), spring(0.75f, 200f), label = "rpm")
    val animatedSpeed by animateIntAsState(safeNonNegative(speed), spring(stiffness = 400f), label = "speed")

    BoxWithConstraints(modifier, Alignment.Center) {
        // This is the width in dp as a plain float, and every text size and offset below scales
        // from it. For example, 200 dp gives 70 sp speed digits and a spread of 4.
        val width = maxWidth.value
        val spread = width * 0.02f

        // The canvas is laid down first so the text column drawn after it sits on top. Arcs drawn
        // without a size fill the whole canvas bounds.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val thickness = 12.dp.toPx()
            
            // Background
            drawArc(
                color = Color.Cyan.copy(0.05f),
                startAngle = 138f, sweepAngle = 264f, useCenter = false,
                style = Stroke(width = thickness + 20.dp.toPx(), cap = StrokeCap.Round)
            )
            // The track starts at 140° (angles run clockwise from three o'clock) and sweeps 260°,
            // leaving a 100° gap at the bottom. The halo above is 2° wider at each end and 20 dp
            // thicker.
            drawArc(
                color = Color(0xFF17364D),
                startAngle = 140f, sweepAngle = 260f, useCenter = false,
                style = Stroke(width = thickness, cap = StrokeCap.Round)
            )

            // Progress is clamped to 0..1 so an rpm above the maximum pins the arc at full sweep.
            // For example, 5000 of 10000 gives 0.5.
            val progress = (animatedRpm / safeMaxRpm).coerceIn(0f, 1f)
            // Sweep-gradient stops follow absolute angle around the centre, starting at three
            // o'clock. The arc starting at 140° therefore begins about 0.39 of the way round the
            // gradient, not at its first colour.
            val brush = Brush.sweepGradient(
                0f to Color(0xFF27C9FF),
                0.5f to Color(0xFF00B0FF),
                0.75f to Color(0xFFE34869),
                1f to Color.Red,
                center = center
            )

            // Nothing is drawn at zero progress, which keeps a round-capped dot from showing on an
            // idle gauge.
            if (progress > 0) {
                // With a progress of 0.5 the sweep is 130°, so the arc ends at 270°, straight up.
                val sweepValue = progress * 260f
                drawArc(brush, 140f, sweepValue, false, style = Stroke(thickness, cap = StrokeCap.Round))
                // The same arc, drawn 6 dp wider at 30% alpha over the sharp one, makes the glow.
                drawArc(brush, 140f, sweepValue, false, alpha = 0.3f, style = Stroke(thickness + 6.dp.toPx(), cap = StrokeCap.Round))
            }

            // Ticks
            val r = size.width / 2f - thickness - 10.dp.toPx()
            // The eleven ticks split the 260° span into ten equal steps of 26°. Tick 5 sits at
            // 270°, the top.
            for (i in 0..10) {
                val ang = Math.toRadians(140.0 + (i / 10f) * 260.0)
                // The inner end lies 8 dp inside radius r and the outer end on r. Radius r comes
                // from the canvas width alone.
                val inner = Offset(center.x + (r - 8.dp.toPx()) * cos(ang).toFloat(), center.y + (r - 8.dp.toPx()) * sin(ang).toFloat())
                val outer = Offset(center.x + r * cos(ang).toFloat(), center.y + r * sin(ang).toFloat())
                // Tick i is lit once the animated rpm reaches i tenths of maxRpm, as the arc does.
                drawLine(if (animatedRpm >= i * safeMaxRpm / 10) Color.White else Color.White.copy(0.2f), inner, outer, 2.dp.toPx())
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The negative letter spacing of 2% of the width tightens the large speed digits.
            Text(
                text = animatedSpeed.toString(),
                fontSize = (width * 0.35f).sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
                letterSpacing = (-spread).sp
            )
            // The negative offset of 3% of the width pulls the unit up under the speed digits.
            Text(
                text = "กม./ชม.",
                fontSize = (width * 0.05f).sp,
                fontWeight = FontWeight.Black,
                color = Color(0xFF27C9FF),
                letterSpacing = spread.sp,
                modifier = Modifier.offset(y = -(width * 0.03f).dp)
            )
            
            Spacer(modifier = Modifier.height(spread.dp))

            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // The rpm text shows the animated value truncated to an integer, so it counts
                // through values while the spring runs.
                Text(
                    text = "${animatedRpm.toInt()}",
                    fontSize = (width * 0.12f).sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White.copy(0.9f)
                )
                Text(
                    text = " รอบ",
                    fontSize = (width * 0.04f).sp,
                    color = Color.White.copy(0.5f),
                    modifier = Modifier.padding(bottom = (width * 0.01f).dp)
                )
            }
        }
    }
}

/**
 * Draws a base track and a proportional arc with a faint wider glow, with a label and the
 * truncated animated value below. The fill is the animated value divided by maxValue, clamped to
 * 0..1. For example, 50 of 100 on the default 260° span sweeps 130°.
 */
@Composable
fun ArcGauge(value: Float, maxValue: Float, label: String, modifier: Modifier = Modifier, color: Color = Color.Cyan, startAngle: Float = 140f, sweepAngle: Float = 260f) {
    val animated by animateFloatAsState(value, spring(), label = "arc")
    BoxWithConstraints(modifier, Alignment.Center) {
        val w = maxWidth.value
        Canvas(modifier = Modifier.fillMaxSize()) {
            val thickness = 8.dp.toPx()
            drawArc(Color(0xFF17364D), startAngle, sweepAngle, false, style = Stroke(thickness, cap = StrokeCap.Round))
            val sv = sweepAngle * (animated / maxValue).coerceIn(0f, 1f)
            drawArc(color, startAngle, sv, false, style = Stroke(thickness, cap = StrokeCap.Round))
            drawArc(color.copy(0.2f), startAngle, sv, false, style = Stroke(thickness + 4.dp.toPx(), cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, fontSize = (w * 0.12f).sp, fontWeight = FontWeight.Bold, color = color, letterSpacing = 1.sp)
            Text("${animated.toInt()}", fontSize = (w * 0.32f).sp, fontWeight = FontWeight.Black, color = Color.White)
        }
    }
}

/**
 * Draws a full ring that fills clockwise from twelve o'clock across the range minVal..maxVal, with
 * a white dot at the leading end. For example, value 15 with the defaults 10..20 gives 0.5, a 180°
 * sweep, and the dot at 90°, the bottom. Values outside the range clamp to an empty or full ring.
 * The text shows one decimal place.
 */
@Composable
fun CircularGauge(value: Float, label: String, modifier: Modifier = Modifier, color: Color = Color(0xFFFF9800), minVal: Float = 10f, maxVal: Float = 20f) {
    val animated by animateFloatAsState(value, spring(), label = "circular")
    BoxWithConstraints(modifier, Alignment.Center) {
        val w = maxWidth.value
        Canvas(modifier = Modifier.fillMaxSize()) {
            val thickness = 6.dp.toPx()
            drawCircle(Color(0xFF17364D), style = Stroke(thickness))
            val sweep = ((animated - minVal) / (maxVal - minVal)).coerceIn(0f, 1f) * 360f
            drawArc(color, -90f, sweep, false, style = Stroke(thickness, cap = StrokeCap.Round))
            val ang = Math.toRadians((sweep - 90f).toDouble())
            // The dot radius is half the canvas width, so the dot sits on the ring's stroke centre
            // line.
            val r = size.width / 2
            drawCircle(Color.White, 3.dp.toPx(), Offset(center.x + r * cos(ang).toFloat(), center.y + r * sin(ang).toFloat()))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, fontSize = (w * 0.12f).sp, fontWeight = FontWeight.Bold, color = color.copy(0.8f))
            Text(String.format("%.1f", animated), fontSize = (w * 0.28f).sp, fontWeight = FontWeight.Black, color = Color.White)
        }
    }
}

/**
 * A compact tile with a coloured label over a bold value. The scale factor multiplies every
 * padding, corner, border and font size, and the suffix text is left out when empty.
 */
@Composable
fun SmallDataText(label: String, value: String, suffix: String = "", color: Color = Color.Yellow, scale: Float = 1f) {
    Box(Modifier.padding(2.dp * scale).background(Color(0xFF102A40), RoundedCornerShape(6.dp * scale)).border(0.5f.dp * scale, Color.White.copy(0.1f), RoundedCornerShape(6.dp * scale)).padding(horizontal = 8.dp * scale, vertical = 6.dp * scale), contentAlignment = Alignment.TopStart) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(label, fontSize = 9.sp * scale, fontWeight = FontWeight.Black, color = color)
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                Text(value, fontSize = 18.sp * scale, fontWeight = FontWeight.ExtraBold, color = Color.White)
                if (suffix.isNotEmpty()) Text(" $suffix", fontSize = 8.sp * scale, color = Color.Gray, modifier = Modifier.padding(bottom = 3.dp * scale))
            }
        }
    }
}

/**
 * Plots each series as a polyline with a glow and a fading fill, over a 4×5 grid inside fixed
 * paddings. The y-axis labels come only from the first series' range.
 */
@Composable
fun HistoryGraph(seriesList: List<ChartSeries>, modifier: Modifier = Modifier, gridColor: Color = Color.White.copy(0.05f)) {
    val textMeasurer = rememberTextMeasurer()
    Box(modifier.background(Color(0xFF102A40), RoundedCornerShape(12.dp)).border(1.dp, Color.White.copy(0.05f), RoundedCornerShape(12.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val leftPadding = 40.dp.toPx()
            val bottomPadding = 20.dp.toPx()
            val rightPadding = 10.dp.toPx()
            val topPadding = 10.dp.toPx()
            
            // The chart area is the canvas minus the paddings. Inside the inset block (0, 0) is
            // the chart's top-left corner, so the left-hand labels use negative x to reach the
            // padding.
            val chartW = size.width - leftPadding - rightPadding
            val chartH = size.height - topPadding - bottomPadding

            inset(leftPadding, topPadding, rightPadding, bottomPadding) {
                val rows = 4
                for (i in 0..rows) {
                    val y = (i / rows.toFloat()) * chartH
                    drawLine(gridColor, Offset(0f, y), Offset(chartW, y), 1f)
                    
                    if (seriesList.isNotEmpty()) {
                        val s = seriesList[0]
                        // Row 0 is the top and shows maxVal, and row 4 shows minVal. For example,
                        // a range of 0..100 gives labels 100, 75, 50, 25 and 0.
                        val vVal = s.maxVal - (i / rows.toFloat()) * (s.maxVal - s.minVal)
                        drawText(
                            textMeasurer = textMeasurer,
                            text = String.format("%.0f", vVal),
                            topLeft = Offset(-leftPadding + 4.dp.toPx(), y - 6.dp.toPx()),
                            style = TextStyle(color = Color.Gray, fontSize = 8.sp)
                        )
                    }
                }
                
                val cols = 5
                for (i in 0..cols) {
                    val x = (i / cols.toFloat()) * chartW
                    drawLine(gridColor, Offset(x, 0f), Offset(x, chartH), 1f)
                }

                seriesList.forEach { series ->
                    if (series.data.size < 2) return@forEach
                    val path = Path()
                    // The points span the full width evenly. For example, six points give steps of
                    // chartW/5, ending at x = chartW.
                    val stepX = chartW / (series.data.size - 1)
                    // A flat series with min equal to max uses a range of 1, so it does not divide
                    // by zero.
                    val range = (series.maxVal - series.minVal).let { if (it > 0f) it else 1f }
                    series.data.forEachIndexed { index, value ->
                        val x = index * stepX
                        // minVal maps to the bottom (chartH) and maxVal to the top (0). Values
                        // outside the range land outside the chart area.
                        val y = chartH - ((value - series.minVal) / range) * chartH
                        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, series.color.copy(0.2f), style = Stroke(6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawPath(path, series.color, style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    // The fill copies the line, drops to the bottom-right corner, runs to the
                    // bottom-left and closes, giving the area under the curve.
                    val fill = Path().apply {
                        addPath(path)
                        lineTo(chartW, chartH)
                        lineTo(0f, chartH)
                        close()
                    }
                    drawPath(fill, Brush.verticalGradient(
                        0f to series.color.copy(0.1f),
                        1f to Color.Transparent
                    ))
                }
            }
        }
    }
}

/**
 * Draws a horizontal rpm bar inside a trapezoid track that narrows 10 dp at each top corner. The
 * bar is filled to the animated rpm divided by maxRpm, clamped to 0..1. For example, 4000 of 8000
 * fills half the width.
 */
@Composable
fun RpmBar(rpm: Int, maxRpm: Float, modifier: Modifier = Modifier) {
    val animatedRpm by animateFloatAsState(rpm.toFloat(), spring(stiffness = 200f), label = "rpm_bar")
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        val fraction = (animatedRpm / maxRpm).coerceIn(0f, 1f)

        // Draw skewed background track
        val trackPath = Path().apply {
            moveTo(0f, height)
            lineTo(width, height)
            lineTo(width - 10.dp.toPx(), 0f)
            lineTo(10.dp.toPx(), 0f)
            close()
        }
        drawPath(trackPath, Color(0xFF102A40))

        val barBrush = Brush.horizontalGradient(
            0.0f to Color(0xFF27C9FF), 0.6f to Color(0xFF00E676), 
            0.8f to Color(0xFFFFEA00), 1.0f to Color.Red
        )
        if (fraction > 0) {
            // Clip to the track shape
            clipPath(trackPath) {
                drawRect(barBrush, size = Size(fraction * width, height))
                // The stroked rectangle at 20% alpha adds a soft edge glow, and it is clipped to
                // the track too.
                drawRect(barBrush, size = Size(fraction * width, height), alpha = 0.2f, style = Stroke(8.dp.toPx()))
            }
        }
        // The ten markers sit at tenths of the width, labelled 1..10. Each one turns white once
        // the animated rpm reaches i tenths of maxRpm, as the fill does.
        for (i in 1 until 11) {
            val tx = width * (i / 10f)
            drawLine(if (animatedRpm >= i * maxRpm / 10) Color.White else Color.Black.copy(0.4f), Offset(tx, 0f), Offset(tx, height), 2.dp.toPx())
            drawText(textMeasurer, "$i", Offset(tx - 5.dp.toPx(), height - 14.dp.toPx()), style = TextStyle(color = if (animatedRpm >= i * maxRpm / 10) Color.White else Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold))
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewGauges() {
    AndroidbtappTheme { }
}
