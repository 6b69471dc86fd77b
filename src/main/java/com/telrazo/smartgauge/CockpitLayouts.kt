/*
 * Draws ten selectable cockpit designs onto an Android Canvas from engine readings.
 * TenCockpitOverview takes live values, or fixed sample values in demo mode, and turns them into
 * formatted Readings through cockpitReadings. Every 250 ms it also samples rpm, speed and AFR
 * history plus a clock into CockpitExtras, and passes both to drawCockpit inside a Compose Canvas.
 * drawCockpit paints a full-size backdrop, then scales a fixed-height design space and hands the
 * rest to CockpitPainter. A style index from 0 to 9 picks the matching entry in every per-style
 * list, and the picker and preview draw through the same path with constant sample data.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas as ComposeCanvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.telrazo.smartgauge.ui.theme.Connect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

private const val CB = 482f
/**
 * Height of the design space; drawCockpit scales so that either this many units fill the view
 * height or 1000 units fill its width, whichever is smaller.
 */
private const val CH = 540f
/**
 * Cap on each history list; at one sample every 250 ms this covers about 30 seconds of trace.
 */
private const val HISTORY_POINTS = 120

/**
 * This list and the notes, accent and second-accent lists each have ten entries in the same order,
 * so one style index selects matching entries from all of them.
 */
val cockpitNames = listOf(
    "Apex",
    "Twin Classic",
    "Track Day",
    "Velocity",
    "AFR Lab",
    "Twelve Pack",
    "Midnight",
    "Triple Sport",
    "Grand Touring",
    "Telemetry",
)

val cockpitNotes = listOf(
    "วัดรอบใหญ่เต็มจอ + แถบข้อมูล",
    "เรือนไมล์คู่ขอบโครเมียม",
    "ไฟชิฟต์ / สนามแข่ง",
    "ความเร็วเต็มสายตา",
    "ห้องวัด AFR / แลมบ์ดา",
    "มาตรวัด 12 วง ครบทุกค่า",
    "เรียบหรู โทนเงิน",
    "สามวงสไตล์เรซซิ่ง",
    "เดินทาง โทนอุ่น",
    "ตารางข้อมูล 14 ช่อง",
)

/**
 * Accents are ARGB stored as Long; callers use toInt, which keeps the low 32 bits, so the alpha
 * byte survives the conversion.
 */
val cockpitAccents = listOf(
    0xFF4FD8FFL, 0xFFF0CF88L, 0xFFFF4C4CL, 0xFF7C9CFFL, 0xFF5CF0C0L,
    0xFFC3A2FFL, 0xFFE3E9F2L, 0xFFFF6B8EL, 0xFFF2B86AL, 0xFF5FE3D6L,
)
internal val cockpitAccents2 = listOf(
    0xFF3D7BFFL, 0xFFFFF4DCL, 0xFFFFD23FL, 0xFFB57BFFL, 0xFFFFB547L,
    0xFF5BE6FFL, 0xFF8FA3BFL, 0xFFFFB86BL, 0xFF7FD3A8L, 0xFF4FA8FFL,
)

private val demoAux = CockpitAux(3.42f, 28.5f, 64f, 0.78f, 2.3f, -1.5f, 132, 9120)

/**
 * Blends a near-black base toward the style accent, where 0 gives the base and 1 the accent; the
 * overview background uses 0.06. The style is clamped here, so any Int is accepted.
 */
fun cockpitShade(style: Int, amount: Float): Int = ColorUtils.blendARGB(0xFF030507.toInt(), cockpitAccents[style.coerceIn(0, 9)].toInt(), amount)

/**
 * Returns the saved style index and recomposes when anything writes the "layout_v20" key. The
 * listener is registered through CockpitStyleDisposable and removed on dispose, so it lives
 * exactly as long as this composition. Stored values outside 0..9 are clamped.
 */
@Composable
fun rememberCockpitStyle(): Int {
    val ctx = LocalContext.current
    val prefs = remember(ctx) { ctx.getSharedPreferences("dashboard", Context.MODE_PRIVATE) }
    var v by remember { mutableIntStateOf(prefs.getInt("layout_v20", 0).coerceIn(0, 9)) }
    // Other keys are ignored, and re-reading through the callback keeps the clamp consistent
    // with the initial read.
    val l = remember(prefs) { SharedPreferences.OnSharedPreferenceChangeListener { _, k -> if (k == "layout_v20") v = prefs.getInt(k, 0).coerceIn(0, 9) } }
    CockpitStyleDisposable(prefs, l)
    return v
}

/**
 * Builds 14 Readings in a fixed order: label, formatted text, unit, gauge fraction, scale maximum
 * and short tag. Speed and top speed depend only on speedAvailable, so GPS speed can show while
 * the ECU is offline. Values that are not live show a dash.
 */
private fun cockpitReadings(
    connected: Boolean,
    speedAvailable: Boolean,
    rpm: Int,
    speed: Int,
    tps: Float,
    afr: Float,
    ect: Int,
    battery: Float,
    aux: CockpitAux,
): List<Reading> {
    // n prints an Int only when live. g also rejects NaN and infinity and formats with the given
    // digits, e.g. g(true, 3.4159f, 2) gives "3.42".
    fun n(live: Boolean, v: Int) = if (live) v.toString() else "—"
    fun g(live: Boolean, v: Float, digits: Int = 1) = if (live && v.isFinite()) "%.${digits}f".format(v) else "—"
    // Each fraction is the raw value divided by the gauge range, and signed values are shifted
    // first, e.g. stf −1.5 gives (−1.5+25)/50 = 0.47. The final map sets dashed or non-finite
    // fractions to 0 and clamps the rest to 0..1.
    return listOf(
        Reading("รอบเครื่อง", n(connected, rpm), "RPM", rpm / 12000f, 12, "RPM"),
        Reading("ความเร็ว", if (speedAvailable) speed.toString() else "—", "km/h", speed / 180f, 180, "SPEED"),
        Reading("คันเร่ง", g(connected, tps), "%", tps / 100f, 100, "TPS"),
        Reading("อากาศ / น้ำมัน", g(connected, afr), "AFR", afr / 20f, 20, "AFR"),
        Reading("อุณหภูมิเครื่อง", n(connected, ect), "°C", ect / 150f, 150, "ECT"),
        Reading("แบตเตอรี่", g(connected, battery), "V", battery / 16f, 16, "BAT"),
        Reading("เวลาฉีด", g(connected, aux.inj, 2), "ms", aux.inj / 20f, 20, "INJ"),
        Reading("องศาไฟ", g(connected, aux.ign), "°", (aux.ign + 10f) / 60f, 50, "IGN"),
        Reading("ไอดี MAP", g(connected, aux.map, 0), "kPa", aux.map / 120f, 120, "MAP"),
        Reading("ออกซิเจน", g(connected, aux.o2v, 2), "V", aux.o2v / 1.2f, 1, "O2"),
        Reading("ชดเชยสั้น", g(connected, aux.stf), "%", (aux.stf + 25f) / 50f, 25, "STF"),
        Reading("ชดเชยยาว", g(connected, aux.ltf), "%", (aux.ltf + 25f) / 50f, 25, "LTF"),
        Reading("ความเร็วสูงสุด", if (speedAvailable) "${aux.topSpeed}" else "—", "km/h", aux.topSpeed / 180f, 180, "TOP"),
        Reading("รอบสูงสุด", n(connected, aux.topRpm), "RPM", aux.topRpm / 12000f, 12, "MAX"),
    ).map { it.copy(fraction = if (it.value == "—" || !it.fraction.isFinite()) 0f else it.fraction.coerceIn(0f, 1f)) }
}

/**
 * Full-screen cockpit with swipe and button style switching, a status row and an optional demo
 * mode. It draws through drawCockpit with the current readings and history.
 */
@Composable
fun TenCockpitOverview(
    connected: Boolean,
    rpm: Int,
    speed: Int,
    ect: Int,
    tps: Float,
    afr: Float,
    battery: Float,
    style: Int,
    onStyle: () -> Unit,
    onStep: (Int) -> Unit,
    speedAvailable: Boolean = connected,
    label: String = "",
    onLabelTap: () -> Unit = {},
    onDotTap: () -> Unit = {},
    speedSource: String = "",
    onSpeedTap: () -> Unit = {},
    aux: CockpitAux = CockpitAux(),
) {
    val ctx = LocalContext.current
    val logo = remember(ctx) { ContextCompat.getDrawable(ctx, R.drawable.connect_mark) }
    // โหมดจำลอง: ให้ผู้ใช้เห็นหน้าตามาตรวัดทั้ง 10 แบบก่อนต่อ ECU (กดสลับสดได้)
    var demo by remember { mutableStateOf(false) }
    // Demo is cleared as soon as either data source goes live, so sample and real values never
    // mix. The toggle button is only offered while both sources are off.
    LaunchedEffect(connected, speedAvailable) { if (connected || speedAvailable) demo = false }
    val dRpm = if (demo) 6840 else rpm; val dSpd = if (demo) 108 else speed
    val dEct = if (demo) 86 else ect; val dTps = if (demo) 42.5f else tps
    val dAfr = if (demo) 13.2f else afr; val dBat = if (demo) 13.8f else battery
    val dAux = if (demo) demoAux else aux // ⭐ ยัดค่าจำลอง + รอบ/เร็วสูงสุดในโหมดจำลอง
    // Passing connected || demo as the live flags makes demo values render as numbers instead of
    // dashes.
    val readings = cockpitReadings(connected || demo, speedAvailable || demo, dRpm, dSpd, dTps, dAfr, dEct, dBat, dAux)
    val ac = Color(cockpitAccents[style])
    // The sampling loop and gesture handler start once with constant keys. rememberUpdatedState
    // lets them read the newest callback, values and live flags rather than those captured at
    // first composition.
    val onStepLatest by rememberUpdatedState(onStep)
    val valsLatest by rememberUpdatedState(Triple(dRpm, dSpd, dAfr))
    val liveRpm by rememberUpdatedState(connected || demo)
    val liveSpd by rememberUpdatedState(speedAvailable || demo)
    val liveAfr by rememberUpdatedState((connected || demo) && dAfr.isFinite())
    // ⭐ เก็บประวัติ 120 จุด (ทุก ~250ms) + นาฬิกา/วัน
    val rpmHist = remember { mutableStateListOf<Float>() }
    val spdHist = remember { mutableStateListOf<Float>() }
    val afrHist = remember { mutableStateListOf<Float>() }
    // Appends, then drops the oldest entry past the cap, so a list never holds more than 120
    // points. The lists are snapshot state, so every push triggers a redraw.
    fun push(list: MutableList<Float>, v: Float) { list.add(v); if (list.size > HISTORY_POINTS) list.removeAt(0) }
    var clock by remember { mutableStateOf("") }
    var dateStr by remember { mutableStateOf("") }
    // Runs until this composable leaves the composition, which cancels the coroutine. Each tick
    // samples only channels that are live, so a channel that drops out keeps its last trace frozen
    // instead of filling with zeros.
    LaunchedEffect(Unit) {
        val tFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Uses English month abbreviations whatever the device locale is, while the clock follows
        // the default locale.
        val dFmt = SimpleDateFormat("d MMM yy", Locale.ENGLISH)
        while (true) {
            val v = valsLatest
            if (liveRpm) push(rpmHist, v.first.toFloat())
            if (liveSpd) push(spdHist, v.second.toFloat())
            if (liveAfr) push(afrHist, v.third)
            val now = Date(); clock = tFmt.format(now); dateStr = dFmt.format(now)
            delay(250)
        }
    }
    // toList copies the state lists, so the canvas draws from a fixed snapshot taken at this
    // composition.
    val extras = CockpitExtras(rpmHist.toList(), spdHist.toList(), afrHist.toList(), clock, dateStr)
    val glass = Color(0xCC0B1018)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(cockpitShade(style, 0.06f)))
            .pointerInput(Unit) { // ปัดซ้าย/ขวา = เปลี่ยนแบบ
                // t sums the horizontal drag and is reset when each drag starts. At the end, a
                // drag past 110 dp steps the style: leftward (negative) gives +1 and rightward
                // gives −1, e.g. a −150 dp drag calls onStep(1).
                var t = 0f
                detectHorizontalDragGestures(
                    onDragStart = { t = 0f },
                    onDragEnd = { if (abs(t) > 110.dp.toPx()) onStepLatest(if (t < 0f) 1 else -1) },
                ) { _, dx -> t += dx }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The canvas shows no text to accessibility services, so every reading is joined into its
        // content description.
        ComposeCanvas(Modifier.fillMaxSize().semantics {
            contentDescription = readings.joinToString { "${it.label} ${it.value} ${it.unit}" }
        }) { drawCockpit(drawContext.canvas.nativeCanvas, size.width, size.height, readings, style, logo, extras) }
        // ปุ่มสถานะชิดซ้ายล่าง
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                onClick = onDotTap, modifier = Modifier.size(34.dp), shape = CircleShape, color = glass,
                border = BorderStroke(1.dp, Connect.strokeSoft),
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(Connect.cyan))
                }
            }
            // The pill is green when connected; its text is amber in demo mode and muted
            // otherwise.
            Surface(
                onClick = onLabelTap, shape = CircleShape,
                color = if (connected) Connect.green.copy(alpha = 0.18f) else glass,
                border = BorderStroke(1.dp, if (connected) Connect.green.copy(alpha = 0.5f) else Connect.strokeSoft),
            ) {
                Text(
                    label, Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (connected) Connect.green else if (demo) Connect.amber else Connect.muted, fontSize = 11.sp,
                )
            }
            if (speedSource.isNotEmpty()) {
                Surface(
                    onClick = onSpeedTap, shape = CircleShape, color = glass,
                    border = BorderStroke(1.dp, Connect.strokeSoft),
                ) {
                    // A source starting with the GPS-speed prefix shows "GPS ✓", any other source
                    // mentioning GPS shows "GPS …", and everything else shows "ECU".
                    val src = when {
                        speedSource.startsWith("ความเร็ว GPS") -> "GPS ✓"
                        speedSource.contains("GPS") -> "GPS …"
                        else -> "ECU"
                    }
                    Text(
                        src, Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = Connect.cyan, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Shown only when neither the ECU nor speed is live, the only state in which demo can
            // stay on.
            if (!connected && !speedAvailable) {
                Surface(
                    onClick = { demo = !demo }, shape = CircleShape, color = glass,
                    border = BorderStroke(1.dp, Connect.strokeSoft),
                ) {
                    Text(
                        if (demo) "ปิดตัวอย่าง" else "ดูตัวอย่าง", Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = if (demo) Connect.amber else Connect.muted, fontSize = 11.sp,
                    )
                }
            }
        }
        // ‹ STYLE › ชิดขวาล่าง
        Row(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 6.dp)
                .height(34.dp)
                .clip(CircleShape).background(glass).border(1.dp, Connect.strokeSoft, CircleShape),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow buttons call onStep directly, stepping −1 and +1 just as swipes do.
            TextButton(
                onClick = { onStep(-1) },
                modifier = Modifier.width(36.dp), contentPadding = PaddingValues(0.dp),
            ) { Text("‹", color = ac, fontSize = 20.sp) }
            TextButton(onClick = onStyle, contentPadding = PaddingValues(horizontal = 2.dp)) { CockpitStyleLabel(style, ac) }
            TextButton(
                onClick = { onStep(1) },
                modifier = Modifier.width(36.dp), contentPadding = PaddingValues(0.dp),
            ) { Text("›", color = ac, fontSize = 20.sp) }
        }
    }
}

/**
 * Sixty sine-wave samples: rpm around 4200 ± 2600, speed around 80 ± 30 and AFR around 13.4 ± 0.6,
 * giving previews a plausible trace.
 */
private val previewExtras = CockpitExtras(
    (0 until 60).map { 4200f + 2600f * sin(it / 7f) },
    (0 until 60).map { 80f + 30f * sin(it / 9f) },
    (0 until 60).map { 13.4f + 0.6f * sin(it / 5f) },
    "10:24", "31 Oct 26",
)
/**
 * Built once with every source live, using the same values as demo mode, so picker previews match
 * the demo look.
 */
private val previewReadings = cockpitReadings(true, true, 6840, 108, 42.5f, 13.2f, 86, 13.8f, demoAux)

/**
 * Each typeface is created lazily on first use and then shared by every cockpit drawing.
 */
internal val tfLight: Typeface by lazy { Typeface.create("sans-serif-light", Typeface.NORMAL) }
internal val tfRegular: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
internal val tfMedium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
internal val tfBold: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }
internal val tfDigit: Typeface by lazy { Typeface.create("sans-serif-condensed", Typeface.BOLD) }

@Composable
fun CockpitDesignPreview(style: Int, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val logo = remember(ctx) { ContextCompat.getDrawable(ctx, R.drawable.connect_mark) }
    ComposeCanvas(modifier) { drawCockpit(drawContext.canvas.nativeCanvas, size.width, size.height, previewReadings, style, logo, previewExtras) }
}

@Composable
fun CockpitPicker(selected: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val logo = remember(ctx) { ContextCompat.getDrawable(ctx, R.drawable.connect_mark) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f), shape = RoundedCornerShape(24.dp), color = Connect.ink, border = BorderStroke(1.dp, Connect.strokeSoft)) {
            CockpitPickerBody(selected, onSelect, onDismiss)
        }
    }
}

/**
 * The picker's content: a title row with a close button, then one card per style with its preview,
 * name and note. The chosen style is outlined in its accent; tapping a card selects that style.
 */
@Composable
fun CockpitPickerBody(selected: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("เลือกหน้าปัด", Modifier.weight(1f), color = Connect.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismiss) { Text("ปิด", color = Connect.muted) }
        }
        LazyVerticalGrid(GridCells.Adaptive(260.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(cockpitNames.size) { i ->
                val ac = Color(cockpitAccents[i])
                Surface(
                    onClick = { onSelect(i) }, shape = RoundedCornerShape(16.dp), color = Connect.panel,
                    border = BorderStroke(if (i == selected) 2.dp else 1.dp, if (i == selected) ac else Connect.strokeSoft),
                ) {
                    Column {
                        CockpitDesignPreview(i, Modifier.fillMaxWidth().aspectRatio(1000f / CH))
                        Text("${i + 1}. ${cockpitNames[i]}", Modifier.padding(start = 12.dp, top = 8.dp), color = ac, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(cockpitNotes[i], Modifier.padding(start = 12.dp, bottom = 10.dp), color = Connect.muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Replaces the alpha byte and keeps the RGB. a is clamped to 0..1, e.g. 0.15 × 255 = 38.25 rounds
 * to 38, which is 0x26.
 */
internal fun withAlpha(color: Int, a: Float): Int = (color and 0x00FFFFFF) or (((a.coerceIn(0f, 1f)) * 255).roundToInt() shl 24)
/**
 * Gives a point on a circle for an angle in degrees, with 0° pointing along +x. Because screen y
 * points down, angles increase clockwise, e.g. 90° gives (cx, cy + r).
 */
internal fun px(cx: Float, r: Float, deg: Float): Float = cx + cos(Math.toRadians(deg.toDouble())).toFloat() * r
internal fun py(cy: Float, r: Float, deg: Float): Float = cy + sin(Math.toRadians(deg.toDouble())).toFloat() * r

/**
 * The backdrop is drawn in pixels before the transform, so it always fills the whole view. The
 * design is then scaled and centred vertically. With a 2400×1080 view, scale = min(1080/540,
 * 2400/1000) = 2, the vertical offset is 0, and the painter receives a width of 1200 units to use
 * the spare horizontal room. save and restore stop the transform from leaking to later drawing.
 */
private fun drawCockpit(c: Canvas, w: Float, h: Float, d: List<Reading>, s: Int, logo: Drawable?, extras: CockpitExtras? = null) {
    // A zero-sized canvas would give a zero scale and a division by zero in w / scale, so drawing
    // is skipped.
    if (w <= 0f || h <= 0f) return
    val scale = min(h / CH, w / 1000f)
    drawBackdrop(c, w, h, s, scale)
    c.save(); c.translate(0f, (h - CH * scale) / 2f); c.scale(scale, scale)
    CockpitPainter(c, d, s, logo, extras, w / scale).draw()
    c.restore()
}

// ────────────────────────────── Backdrop ──────────────────────────────
private fun drawBackdrop(c: Canvas, w: Float, h: Float, s: Int, sc: Float) {
    // One Paint is reused for every pass. Its shader is cleared before colour-only drawing,
    // because a shader set on the Paint takes over from its colour.
    val p = Paint(Paint.ANTI_ALIAS_FLAG); val ac = cockpitAccents[s].toInt()
    val white = 0xFFFFFFFF.toInt()
    p.shader = LinearGradient(0f, 0f, 0f, h, cockpitShade(s, 0.11f), 0xFF020305.toInt(), Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, w, h, p)
    val cx = w / 2f
    // The centre glow sits slightly below the middle; style 6 gets a fainter one.
    p.shader = RadialGradient(
        cx, h * 0.55f, max(w, h) * 0.62f,
        intArrayOf(withAlpha(ac, if (s == 6) 0.07f else 0.15f), withAlpha(ac, 0f)), null, Shader.TileMode.CLAMP,
    )
    c.drawRect(0f, 0f, w, h, p)
    p.shader = null
    // Texture per style: cross-hatch, dot grid, none or scanlines
    when (s) {
        // Lines start at x = −h so the 45° strokes also cover the left corner. Each step draws one
        // stroke in each direction, giving a cross-hatch whose spacing scales with sc.
        2, 7 -> {
            p.color = withAlpha(white, 0.022f)
            p.strokeWidth = max(1f, sc)
            val step = sc * 11f
            var x = -h
            while (x < w) {
                val x2 = x + h
                c.drawLine(x, 0f, x2, h, p)
                c.drawLine(x2, 0f, x, h, p)
                x += step
            }
        }
        // Dot grid with 24-unit spacing, offset by half a step so no dots sit on the edges; the
        // radius never drops below 1 px.
        4, 9 -> {
            p.color = withAlpha(white, 0.055f)
            val step = 24f * sc
            val start = step / 2
            var y = start
            while (y < h) {
                var x = start
                while (x < w) {
                    c.drawCircle(x, y, max(1f, 1.1f * sc), p)
                    x += step
                }
                y += step
            }
        }
        // Style 6 gets no texture.
        6 -> {}
        else -> {
            // Faint horizontal scanlines every 6 scaled units for the remaining styles.
            p.color = withAlpha(white, 0.018f)
            p.strokeWidth = max(1f, 0.8f * sc)
            val step = sc * 6f
            var y = 0f
            while (y < h) {
                c.drawLine(0f, y, w, y, p)
                y += step
            }
        }
    }
    // Perspective floor grid toward the horizon
    if (s != 6 && s != 9) {
        // Styles 6 and 9 skip the floor. The horizon sits at 56% of the height.
        val horizon = h * 0.56f
        p.strokeWidth = max(1f, sc)
        p.color = withAlpha(ac, 0.05f)
        // 29 rays fan out from the horizon centre, landing w/9 apart along the bottom edge, so
        // some of them fall outside the view.
        for (i in -14..14) {
            c.drawLine(cx, horizon, cx + i * w / 9f, h, p)
        }
        // t² spacing crowds the lines near the horizon, e.g. the first line lies 1/49 of the way
        // down. Their alpha rises from about 0.03 to 0.06 toward the bottom.
        for (i in 1..7) {
            val t = i / 7f
            val y = horizon + (h - horizon) * t * t
            p.color = withAlpha(ac, t * 0.035f + 0.025f)
            c.drawLine(0f, y, w, y, p)
        }
        // A soft band just around the horizon, transparent at both ends and strongest in the
        // middle.
        val top = horizon - h * 0.06f
        val bottom = horizon + 0.08f * h
        p.shader = LinearGradient(
            0f, top, 0f, bottom,
            intArrayOf(withAlpha(ac, 0f), withAlpha(ac, 0.06f), withAlpha(ac, 0f)), null, Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, top, w, bottom, p)
        p.shader = null
    }
    // Vignette
    p.shader = RadialGradient(
        cx, h / 2f, max(w, h) * 0.72f, intArrayOf(0, 0x99000000.toInt()),
        floatArrayOf(0.55f, 1f), Shader.TileMode.CLAMP,
    )
    // The vignette is drawn last so it darkens everything beneath it. It stays clear out to 55% of
    // the radius, then fades to translucent black at the edge.
    c.drawRect(0f, 0f, w, h, p)
    p.shader = null
}
