/*
 * Draws an animated startup splash: a gauge dial whose needle and arc sweep to full scale and
 * back, a row of shift lights, and a boot progress bar with a status label, all over a
 * perspective-grid background. StartupSplash owns three Animatable values driven by coroutines and
 * passes their current values to StartupSplashFrame on every frame. StartupSplashFrame holds no
 * animation state, so any combination of the three floats can be rendered. It picks a landscape or
 * portrait layout, and SweepDial, ShiftLights and BootProgress each work out their look from the
 * floats they are given. A separate timer calls onTimeout after 2.5 s, independently of the
 * animations.
 */
package com.telrazo.smartgauge

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Status labels indexed by bootStep from StartupSplashFrame. Index 0 shows while loading, and the
 * last index is coloured green in BootProgress. bootStep is only ever 0 or 1, so adding entries
 * also needs a new rule for choosing the step.
 */
private val bootSteps = listOf(
    "กำลังเริ่มระบบ…",
    "พร้อมใช้งาน",
)

/**
 * Holds the splash's animation state and times its dismissal. All three values start at 0, so the
 * first frame has fully transparent content (intro alpha 0) and the needle at rest.
 */
@Composable
fun StartupSplash(onTimeout: () -> Unit) {
    // remember keeps the same Animatable instances across recompositions, so the coroutines below
    // keep driving the values that the frame reads.
    val sweep = remember { Animatable(0f) }
    val intro = remember { Animatable(0f) }
    val load = remember { Animatable(0f) }

    // Unit as the key runs this once while the splash stays composed. The launched children belong
    // to the effect's scope and are cancelled if the splash leaves composition.
    LaunchedEffect(Unit) {
        // start the intro and load animations, hold briefly, then sweep up to full scale and back down.
        launch { intro.runIntro() }
        launch { load.runLoad() }
        // Sweep timeline: it starts rising at 250 ms, reaches 1 at 1100 ms, holds until 1220 ms
        // and is back at 0 by 1970 ms. That is before the 2500 ms timeout.
        delay(250)
        sweep.animateTo(1f, tween(850, easing = FastOutSlowInEasing))
        delay(120)
        sweep.animateTo(0f, tween(750, easing = FastOutSlowInEasing))
    }
    // This is kept as its own effect so the sequential awaits of the sweep cannot delay the
    // timeout. If the splash leaves composition first, the delay is cancelled and onTimeout never
    // fires.
    LaunchedEffect(Unit) {
        delay(2500)
        onTimeout()
    }
    // Reading .value here makes this composable recompose on every animation frame, so the frame
    // always reflects the latest values.
    StartupSplashFrame(sweep.value, intro.value, load.value)
}

/** Pure, time-independent render of the splash for a given sweep/intro/load value. */
@Composable
fun StartupSplashFrame(sweep: Float, intro: Float, load: Float) {
    val context = LocalContext.current
    // The version is looked up once and kept by remember. Any exception, or a null versionName,
    // gives an empty string, which hides the version line.
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()
    }
    // There are only two steps. For example, load 0.96 gives step 0, and 0.97 or above gives step
    // 1.
    val bootStep = if (load >= 0.97f) 1 else 0
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF0B1626), Connect.ink, Color(0xFF020305)))
            )
    ) {
        // Perspective floor with its horizon at 62% of the height. Every ray starts at the
        // horizontal centre of the horizon.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val horizon = size.height * 0.62f
            val focus = size.width / 2f
            // Draws 25 rays spaced width/8 apart at the bottom edge. For i = ±12 the target is -w
            // or 2w, so the outer rays leave through the side edges instead of stopping at the
            // corners.
            for (i in -12..12) {
                val target = size.width / 2f + i * size.width / 8f
                drawLine(
                    color = Connect.cyan.copy(alpha = .05f),
                    start = Offset(focus, horizon),
                    end = Offset(target, size.height),
                    strokeWidth = 1.2f
                )
            }
            for (i in 1..7) {
                val t = i / 7f
                // Spacing by t² bunches the lines near the horizon. With a height of 1000, the
                // horizon is at 620, i=1 lands near 627.8 and i=7 lands at 1000. Alpha rises from
                // about .036 to .07 toward the viewer.
                val y = horizon + (size.height - horizon) * (t * t)
                drawLine(
                    color = Connect.cyan.copy(alpha = .03f + t * .04f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.2f
                )
            }
            // Backdrop glow centred at 42% of the height. Its alpha goes from .10 at rest to .24
            // at full sweep.
            val focusY = size.height * .42f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Connect.cyan.copy(alpha = .10f + .14f * sweep), Color.Transparent),
                    center = Offset(size.width / 2f, focusY),
                    radius = size.minDimension * .75f
                ),
                radius = size.minDimension * .75f,
                center = Offset(size.width / 2f, focusY)
            )
        }

        // The dial and brand column fade in with intro.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .alpha(intro)
        ) {
            // The dial is sized from the shorter side. For example, portrait width 400dp gives
            // 328dp, which the cap lowers to 320dp.
            val landscape = maxWidth > maxHeight
            val base = if (landscape) maxHeight else maxWidth
            val dial = minOf(base * if (landscape) .80f else .82f, 320.dp)
            // Both layouts share this block. The alignment argument left-aligns the lights and
            // progress bar beside the dial in landscape and centres them under it in portrait.
            val brand: @Composable (Alignment.Horizontal) -> Unit = { align ->
                val barWidth = if (landscape) 240.dp else 220.dp
                Column(horizontalAlignment = align) {
                    ShiftLights(sweep, barWidth)
                    Spacer(Modifier.height(16.dp))
                    BootProgress(load, bootStep, barWidth, align)
                }
            }
            if (landscape) {
                Row(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterVertically) {
                    SweepDial(sweep, dial)
                    Spacer(Modifier.width(48.dp))
                    brand(Alignment.Start)
                }
            } else {
                Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    SweepDial(sweep, dial)
                    Spacer(Modifier.height(26.dp))
                    brand(Alignment.CenterHorizontally)
                }
            }
        }

        // Footer pinned to the bottom edge. It fades in with the same intro alpha as the main
        // content.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 22.dp)
                .alpha(intro),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            Text(
                "โดย สมศักดิ์ ใจดี",
                color = Connect.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // Skipped when the version lookup failed or returned nothing.
            if (version.isNotEmpty()) {
                Text(
                    "เวอร์ชัน $version",
                    color = Connect.faint,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
    }
}

/**
 * Draws the gauge inside a square box. Progress 0..1 maps to a 270° range starting at 135°.
 * Compose measures angles clockwise from 3 o'clock, so the range runs from lower left over the top
 * to lower right. The arc, ticks and needle all use this same mapping.
 */
@Composable
private fun SweepDial(progress: Float, dial: Dp) {
    Box(Modifier.size(dial), Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Example with diameter 320px: stroke is 14.4 and radius is 160 − 34.56 = 125.44. The
            // extra margin leaves room for the bezel rings drawn outside the radius.
            val diameter = minOf(size.width, size.height)
            val center = Offset(size.width / 2f, size.height / 2f)
            val stroke = diameter * .045f
            val radius = (diameter / 2f) - stroke * 2.4f
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)

            // Drop shadow shifted down by 4% of the diameter.
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.Black.copy(alpha = .6f), Color.Transparent),
                    center = center.copy(y = center.y + diameter * .04f),
                    radius = diameter * .55f
                ),
                radius = diameter * .55f,
                center = center.copy(y = center.y + diameter * .04f)
            )

            // Each ring is painted over the one before, from outermost to innermost: bezel at
            // radius+2.2·stroke, dark gap at radius+1.3·stroke, face at radius+stroke, then a
            // vignette on the face. Reordering these would hide the inner layers.
            drawCircle(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFF1F4F8),
                        Color(0xFF7B8696),
                        Color(0xFF1A1F27),
                        Color(0xFF9AA4B2)
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(diameter, diameter)
                ),
                radius = radius + stroke * 2.2f,
                center = center
            )
            drawCircle(Color(0xFF05070A), radius + stroke * 1.3f, center)
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0xFF1C2838), Color(0xFF0A0F17), Color(0xFF04060A)),
                    center = center.copy(y = center.y - radius * .35f),
                    radius = radius * 1.35f
                ),
                radius = radius + stroke,
                center = center
            )
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = .6f)),
                    center = center,
                    radius = radius + stroke
                ),
                radius = radius + stroke,
                center = center
            )

            // Faint track over the full 135°–405° range.
            drawArc(
                color = Color.White.copy(alpha = .06f),
                startAngle = 135f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke)
            )
            // Red zone from 351° to 405°, the last 54° of 270 (the top 20%). This matches the
            // ticks and numerals that turn red at numeralStep ≥ .8.
            drawArc(
                color = Connect.red.copy(alpha = .45f),
                startAngle = 351f,
                sweepAngle = 54f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke)
            )
            // At rest no glow or value arc is drawn.
            if (progress > 0f) {
                // The colour stays cyan up to progress .75 and then blends to red by 1. For
                // example, .875 gives a halfway mix.
                val arcColor = lerp(
                    Connect.cyan,
                    Connect.red,
                    ((progress - .75f) / .25f).coerceIn(0f, 1f)
                )
                // Wide, faint glow under the value arc, with round caps.
                drawArc(
                    color = arcColor.copy(alpha = .18f),
                    startAngle = 135f,
                    sweepAngle = 270f * progress,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke * 2.6f, cap = StrokeCap.Round)
                )
                // A sweepGradient starts at 0° (3 o'clock). Rotating the canvas 135° about the
                // centre lines the gradient's start up with the arc's start, so the arc is drawn
                // from 0° in rotated space. Stops are fractions of the full circle: .75 equals
                // 270°, which is the arc's end at full scale. save/restore in try/finally keeps
                // the rotation from reaching the ticks and needle drawn later. The captured size
                // is written back after restore.
                val sweepSize = size
                drawContext.canvas.save()
                try {
                    drawContext.transform.rotate(135f, pivot = center)
                    drawArc(
                        Brush.sweepGradient(
                            0f to Connect.blue,
                            .45f to Connect.cyan,
                            .75f to arcColor,
                            1f to arcColor,
                            center = center
                        ),
                        0f,
                        270f * progress,
                        false,
                        topLeft,
                        arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = sweepSize
                }
            }

            // The tick scale sets both the tick length and the numeral size. The numerals are
            // drawn on the platform canvas with an android Paint.
            val tick = diameter * .055f
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = tick
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            }
            // 61 ticks 4.5° apart. Every fifth tick is major, which gives 13 numerals, 0 to 12.
            // Ticks from i=48 onward (numeralStep ≥ .8) are red.
            for (i in 0..60) {
                val numeralStep = i / 60f
                val angle = Math.toRadians(135.0 + numeralStep * 270.0)
                val major = i % 5 == 0
                val inner = radius - stroke * 1.2f
                // Ticks run inward from just inside the track. Major ticks are longer and thicker.
                val outer = inner - diameter * if (major) .05f else .022f
                drawLine(
                    color = if (numeralStep >= .8f) Connect.red else Color.White.copy(
                        alpha = if (major) .85f else .30f
                    ),
                    start = Offset(
                        center.x + inner * cos(angle).toFloat(),
                        center.y + inner * sin(angle).toFloat()
                    ),
                    end = Offset(
                        center.x + outer * cos(angle).toFloat(),
                        center.y + outer * sin(angle).toFloat()
                    ),
                    strokeWidth = diameter * if (major) .009f else .004f
                )
                if (major) {
                    // The numeral sits one tick-size further in. Adding .36 of the text size to
                    // the baseline roughly centres the glyphs on that point.
                    val labelRadius = outer - tick
                    val tickColor = if (numeralStep >= .8f) Connect.red else Color.White.copy(alpha = .75f)
                    // The Compose colour's 0..1 channels are scaled to the 0..255 ARGB ints that
                    // Paint expects.
                    labelPaint.color = android.graphics.Color.argb(
                        (tickColor.alpha * 255).toInt(), (tickColor.red * 255).toInt(),
                        (tickColor.green * 255).toInt(), (tickColor.blue * 255).toInt()
                    )
                    drawContext.canvas.nativeCanvas.drawText(
                        "${i / 5}",
                        center.x + labelRadius * cos(angle).toFloat(),
                        center.y + labelRadius * sin(angle).toFloat() + labelPaint.textSize * .36f,
                        labelPaint
                    )
                }
            }

            // The needle follows the same mapping. For example, progress .5 gives 270°, which
            // points straight up because y grows downward.
            val angle = Math.toRadians(135.0 + 270.0 * progress)
            // The needle is a kite. The tip lies along the angle, the two base points are
            // half-width out on each perpendicular (±π/2), and the tail points the opposite way
            // (π).
            val tip = pointAt(center, angle, radius - stroke * 1.6f)
            val half = diameter * .016f
            val base1 = pointAt(center, angle, half, Math.PI / 2.0)
            val base2 = pointAt(center, angle, half, -Math.PI / 2.0)
            val tail = pointAt(center, angle, diameter * .08f, Math.PI)
            // The shadow is offset down and right and drawn before the needle so the needle covers
            // it.
            val shadow = Offset(diameter * .012f, diameter * .020f)
            val shadowHand = Path().apply {
                moveTo(tip.x + shadow.x, tip.y + shadow.y)
                lineTo(base1.x + shadow.x, base1.y + shadow.y)
                lineTo(tail.x + shadow.x, tail.y + shadow.y)
                lineTo(base2.x + shadow.x, base2.y + shadow.y)
                close()
            }
            drawPath(shadowHand, Color.Black.copy(alpha = .45f))
            // Soft glow line under the needle body, three half-widths wide.
            drawLine(
                Color(0xFFFF4D6A).copy(alpha = .22f),
                center,
                tip,
                strokeWidth = half * 3f,
                cap = StrokeCap.Round
            )
            // The two halves get a lighter and a darker shade to suggest a ridge down the needle's
            // centre line.
            val hand1 = Path().apply {
                moveTo(tip.x, tip.y)
                lineTo(base1.x, base1.y)
                lineTo(tail.x, tail.y)
                close()
            }
            drawPath(hand1, Color(0xFFFF8A9C))
            val hand2 = Path().apply {
                moveTo(tip.x, tip.y)
                lineTo(base2.x, base2.y)
                lineTo(tail.x, tail.y)
                close()
            }
            drawPath(hand2, Color(0xFFD63A55))

            // Hub cap. Its gradient centre is offset up-left to suggest a highlight.
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0xFFEDF1F6), Color(0xFF5C6572), Color(0xFF12161C)),
                    center = center - Offset(stroke * .4f, stroke * .45f),
                    radius = stroke * 1.7f
                ),
                radius = stroke,
                center = center
            )

            // Gloss over the upper half: a 180° pie from 9 o'clock over the top, slightly larger
            // than the radius. It fades from the top edge to the centre.
            drawArc(
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = .10f), Color.Transparent),
                    startY = center.y - radius,
                    endY = center.y
                ),
                180f,
                180f,
                true,
                Offset(center.x - radius * 1.05f, center.y - radius * 1.05f),
                Size(radius * 2.1f, radius * 2.1f)
            )
        }
        // Drawn after the Canvas, so the logo sits on top of the dial, 23% of the dial size below
        // centre and 20% of its size.
        Image(
            painter = painterResource(R.drawable.connect_mark),
            contentDescription = "โลโก้ Somsak Connect",
            modifier = Modifier
                .size(dial * .2f)
                .offset(y = dial * .23f)
        )
    }
}

/**
 * Converts polar to screen coordinates. normalOffset turns the direction: ±π/2 gives perpendicular
 * points, and π points backward.
 */
private fun pointAt(center: Offset, angle: Double, distance: Float, normalOffset: Double = 0.0): Offset {
    val a = angle + normalOffset
    return Offset(
        center.x + distance * cos(a).toFloat(),
        center.y + distance * sin(a).toFloat()
    )
}

/**
 * Nine lights coloured by position ratio i/8: i 0–3 green, 4–6 amber, 7–8 red. Light i is lit when
 * progress ≥ .2 + .8·(i+1)/9, so i=0 needs about .289 and i=8 needs exactly 1, which sweep reaches
 * only at the top of its rise.
 */
@Composable
internal fun ShiftLights(progress: Float, width: Dp) {
    Row(Modifier.width(width), Arrangement.SpaceBetween, Alignment.Top) {
        for (i in 0 until 9) {
            val ratio = i / (9f - 1f)
            val color = when {
                ratio < .45f -> Connect.green
                ratio < .80f -> Connect.amber
                else -> Connect.red
            }
            val lit = progress >= .2f + .8f * (i + 1f) / 9f
            Box(
                Modifier
                    .size(14.dp)
                    .background(
                        Brush.radialGradient(
                            if (lit) listOf(Color.White, color, color.copy(alpha = .8f))
                            else listOf(color.copy(alpha = .28f), color.copy(alpha = .08f))
                        ),
                        CircleShape
                    )
            )
        }
    }
}

/**
 * The track's fill width follows fraction, so the bar is empty at 0 and full at 1. bootStep must
 * be a valid index into bootSteps.
 */
@Composable
internal fun BootProgress(fraction: Float, bootStep: Int, width: Dp, alignment: Alignment.Horizontal) {
    Column(Modifier.width(width), Arrangement.Top, alignment) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.White.copy(alpha = .08f), CircleShape)
        ) {
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(Connect.accentBrush, CircleShape)
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // weight(1f) makes the text span the row, which lets textAlign centre it in portrait.
            // Otherwise it starts at the left edge.
            Text(
                bootSteps[bootStep],
                modifier = Modifier.weight(1f),
                color = if (bootStep == bootSteps.lastIndex) Connect.green else Connect.muted,
                fontSize = 12.sp,
                textAlign = if (alignment == Alignment.CenterHorizontally) TextAlign.Center else TextAlign.Start
            )
        }
    }
}
