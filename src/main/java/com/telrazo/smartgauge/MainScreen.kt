/*
 * The main screen behind the licence gate: the workspace header, the content of the chosen display
 * mode and, in portrait, the bottom navigation with its tools list. The content is drawn by the
 * lambda classes (MainScreenContent for the mode content, GaugeGridContent for the GRID,
 * TimerCardContent and TimerControlsContent for the GPS performance timer), which call the plain
 * content functions below with an explicit Composer, as the Compose runtime calls a composable
 * lambda.
 */
package com.telrazo.smartgauge

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.telrazo.smartgauge.ui.theme.Connect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class DisplayMode { GAUGE, GRID, VEHICLE, TUNING }

/** A bottom-navigation tab; a null mode is the tools tab. */
class NavTab(val mode: DisplayMode?, val label: String, val icon: ImageVector)

/** Speed at which a ready run counts as launched. */
private const val LAUNCH_KMH = 5
/** Distance of the third split, a quarter mile in whole metres. */
private const val SPLIT_DISTANCE_M = 402f

/**
 * One GPS performance run. Start makes it ready; the first fix at launch speed starts it, at that
 * fix's time; each later fix sets the elapsed time, the top speed and the splits 0-60 km/h,
 * 0-100 km/h and 402 m the first time each is reached. Times are milliseconds from the launch fix.
 */
data class PerformanceRun(
    val ready: Boolean = false,
    val running: Boolean = false,
    val startMs: Long = 0L,
    val elapsedMs: Long = 0L,
    val topSpeed: Int = 0,
    val split60: Long? = null,
    val split100: Long? = null,
    val split402: Long? = null,
) {
    fun next(fix: GpsSnapshot, distanceM: Float): PerformanceRun {
        if (ready && fix.speedKmh >= LAUNCH_KMH) return PerformanceRun(running = true, startMs = fix.elapsedRealtimeMs, topSpeed = fix.speedKmh)
        if (!running) return this
        val t = fix.elapsedRealtimeMs - startMs
        return copy(
            elapsedMs = t, topSpeed = maxOf(topSpeed, fix.speedKmh),
            split60 = split60 ?: t.takeIf { fix.speedKmh >= 60 },
            split100 = split100 ?: t.takeIf { fix.speedKmh >= 100 },
            split402 = split402 ?: t.takeIf { distanceM >= SPLIT_DISTANCE_M },
        )
    }
}

/** The main screen, as MainActivity shows it behind the licence gate. */
@Composable
internal fun MainScreen(viewModel: MainViewModel, bluetoothService: BluetoothService, ft232Controller: Ft232UsbController) {
    val context = LocalContext.current
    val connected by bluetoothService.isConnected.collectAsState()
    val connectionName by bluetoothService.connectionName.collectAsState()
    var mode by rememberSaveable { mutableStateOf(DisplayMode.GAUGE) }
    var toolsOpen by remember { mutableStateOf(false) }
    var timerOpen by remember { mutableStateOf(false) }
    // The fault-code screen opens from the tools list over the whole screen; its text is the last
    // read or clear result.
    var dtcOpen by remember { mutableStateOf(false) }
    var dtcText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var catalogOpen by remember { mutableStateOf(false) }
    var devicesOpen by remember { mutableStateOf(false) }
    var firmwareOpen by remember { mutableStateOf(false) }
    val scanner = remember { BluetoothScanner(context) }

    LaunchedEffect(viewModel) { viewModel.toastEvent.collect(AppScreenToastCollector(context)) }

    // GPS runs while the screen shows: it gives the cockpit its speed when no ECU speed is live,
    // and feeds the performance timer.
    val gps = remember { GpsService(context) }
    val fix by gps.gpsSnapshot.collectAsState()
    val gpsStatus by gps.status.collectAsState()
    val distance by gps.accumulatedDistanceM.collectAsState()
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) gps.startTracking() }
    DisposableEffect(gps) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) gps.startTracking()
        else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        // Leaving the screen stops the FT232 cable, GPS, the Bluetooth scan and the connection.
        AppScreenDisposable(ft232Controller, gps, scanner, bluetoothService)
    }
    var run by remember { mutableStateOf(PerformanceRun()) }
    LaunchedEffect(gps) {
        gps.gpsSnapshot.collect { s ->
            if (s == null) return@collect
            val next = run.next(s, gps.accumulatedDistanceM.value)
            if (next.running && !run.running) gps.startDistanceTracking()
            run = next
        }
    }
    // While running, the readout counts on between fixes.
    var now by remember { mutableLongStateOf(0L) }
    LaunchedEffect(run.running) { while (run.running) { now = SystemClock.elapsedRealtime(); delay(30) } }
    val shownMs = if (run.running) maxOf(run.elapsedMs, now - run.startMs) else run.elapsedMs

    // Live engine values come from the connection; without them the cockpit and grid show idle values.
    val live by bluetoothService.liveSample.collectAsState()
    val afr by bluetoothService.liveAfr.collectAsState()
    val rpm = live?.rpm ?: 0; val ect = live?.ect ?: 0
    val tps = live?.tps ?: Float.NaN; val battery = live?.battery ?: Float.NaN
    val speedLive = live != null || fix != null
    val speed = live?.speed ?: fix?.speedKmh ?: 0
    val speedSource = if (live != null) "ความเร็ว ECU" else fix?.let { "ความเร็ว GPS • ±${it.accuracyM} m" } ?: gpsStatus
    var topSpeed by remember { mutableIntStateOf(0) }
    var topRpm by remember { mutableIntStateOf(0) }
    val rpmHistory = remember { mutableStateListOf<Float>() }
    val speedHistory = remember { mutableStateListOf<Float>() }
    LaunchedEffect(fix, rpm) {
        if (speedLive) { topSpeed = maxOf(topSpeed, speed); speedHistory.add(speed.toFloat()); if (speedHistory.size > 120) speedHistory.removeAt(0) }
        if (connected) { topRpm = maxOf(topRpm, rpm); rpmHistory.add(rpm.toFloat()); if (rpmHistory.size > 120) rpmHistory.removeAt(0) }
    }
    val history = listOf(
        ChartSeries("RPM", rpmHistory.toList(), Connect.cyan, 0f, 12000f),
        ChartSeries("km/h", speedHistory.toList(), Connect.amber, 0f, 180f, onRightAxis = true),
    )

    // The document pickers of the TUNING tab hand the chosen BIN / XDF to the view model.
    val binPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.loadBin(context, it) } }
    val xdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.loadXdf(context, it) } }

    val none = emptyList<String>()
    val openTools = { toolsOpen = true }
    val onMode = { m: DisplayMode -> mode = m; toolsOpen = false; timerOpen = false; catalogOpen = false }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Column(Modifier.fillMaxSize().background(Connect.bg)) {
        ConnectWorkspaceHeader(connected, connectionName, recording = false, current = mode, onConnect = { devicesOpen = true }, onMenu = openTools, onMode = onMode)
        Box(Modifier.weight(1f)) {
            asContent(MainScreenContent(
                viewModel, bluetoothService, rpm, speed, connectionName, connected, openTools, ect,
                tps, afr, battery, live?.injector ?: Float.NaN, live?.ignition ?: Float.NaN, live?.map ?: Float.NaN, Float.NaN, Float.NaN, Float.NaN,
                speedSource, topSpeed, topRpm, "", history,
                none, none, none, none, none, none, none, none, none, none, none, none, none, emptyMap(), none, none, none,
                toolsOpen, emptySet(), speedLive, null, "", timerOpen, false, false, mode, emptySet(), emptySet(), false,
                { toolsOpen = false }, { onMode(DisplayMode.GRID) }, { toolsOpen = false; timerOpen = true },
                { topSpeed = 0; topRpm = 0 }, {}, { onMode(DisplayMode.TUNING) },
                { onMode(DisplayMode.GAUGE) }, { binPicker.launch(arrayOf("*/*")) }, { xdfPicker.launch(arrayOf("*/*")) }, { catalogOpen = true }, { toolsOpen = false; devicesOpen = true },
                false, { toolsOpen = false; firmwareOpen = true }, {}, {}, none, {}, {}, {}, {}, {}, {},
                fix != null, { timerOpen = false }, {},
                run.running, run.ready, shownMs, distance, run.split60, run.split100, run.split402, run.topSpeed,
                { run = PerformanceRun(ready = true); gps.resetDistanceTracking() },
                { run = run.copy(running = false, elapsedMs = shownMs); gps.stopDistanceTracking() },
                { run = PerformanceRun(); gps.resetDistanceTracking() },
                {}, { toolsOpen = false; dtcOpen = true }, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            ))()
            // The vehicle catalog, over the workspace; a pair it opens goes to the TUNING tab.
            if (catalogOpen) VehicleCatalog(viewModel) { onMode(DisplayMode.TUNING) }
        }
        if (!landscape) ConnectBottomNavigation(mode, onMode, openTools)
    }
    if (dtcOpen) DtcWorkspace(
        connected, dtcText,
        onRead = { scope.launch { dtcText = "กำลังอ่านโค้ด..."; dtcText = bluetoothService.readDtcText() } },
        onClear = { scope.launch { dtcText = "กำลังเคลียร์โค้ด..."; dtcText = bluetoothService.clearDtcText() } },
        onClose = { dtcOpen = false },
        bluetoothService = bluetoothService,
    )
    // The outcome of a flash shows whichever screen is open.
    FlashOutcomeDialog(bluetoothService)
    if (devicesOpen) DeviceListDialog(scanner, bluetoothService) { devicesOpen = false }
    if (firmwareOpen) FirmwareDialog(bluetoothService) { firmwareOpen = false }
}

/** A lambda class (a Function2 of Composer and `$changed`), handed on as composable content. */
@Suppress("UNCHECKED_CAST")
private fun asContent(lambda: Any) = lambda as @Composable () -> Unit

/** Draws [content] through the Composer that the caller hands in, as a composable lambda's invoke does. */
@Suppress("UNCHECKED_CAST")
private fun drawThrough(composer: Composer, changed: Int, content: @Composable () -> Unit): Any? =
    (content as (Composer, Int) -> Unit)(composer, changed)

/**
 * The content of the chosen display mode, with the tools list or the performance timer over it.
 * Parameters keep MainScreenContent's order; the ones named after their type only are slots that
 * the screens of the connection, tuning and catalog carry, passed empty until they come.
 */
@Suppress("UNUSED_PARAMETER")
fun mainScreenContent(
    model: MainViewModel, service: BluetoothService, rpm: Int, speed: Int, connectionName: String, connected: Boolean,
    onConnect: () -> Unit, ect: Int, tps: Float, afr: Float, battery: Float, inj: Float, ign: Float, map: Float,
    o2v: Float, stf: Float, ltf: Float, speedSource: String, topSpeed: Int, topRpm: Int, string20: String,
    history: List<*>, list22: List<String>, list23: List<*>, list24: List<*>, list25: List<*>, list26: List<*>,
    list27: List<*>, list28: List<String>, list29: List<*>, list30: List<*>, list31: List<*>, list32: List<String>,
    list33: List<*>, list34: List<*>, map35: Map<String, List<String>>, list36: List<String>, list37: List<String>,
    list38: List<String>, toolsOpen: Boolean, set40: Set<String>, speedLive: Boolean, float42: Float?,
    string43: String, timerOpen: Boolean, flag45: Boolean, flag46: Boolean, mode: DisplayMode, set48: Set<String>,
    set49: Set<String>, flag50: Boolean, onCloseTools: () -> Unit, onGrid: () -> Unit, onTimer: () -> Unit,
    onResetTop: () -> Unit, callback55: (String) -> Unit, onTune: () -> Unit, onTuningBack: () -> Unit,
    onLoadBin: () -> Unit, onLoadXdf: () -> Unit, onOpenCatalog: () -> Unit, onDevices: () -> Unit, flag62: Boolean,
    onFirmware: () -> Unit, callback64: () -> Unit, callback65: (String) -> Unit, list66: List<String>,
    callback67: () -> Unit, callback68: () -> Unit, callback69: (String) -> Unit, callback70: () -> Unit,
    callback71: () -> Unit, callback72: () -> Unit, gpsFix: Boolean, onCloseTimer: () -> Unit, callback75: () -> Unit,
    running: Boolean, ready: Boolean, elapsedMs: Long, distanceM: Float, split60: Long?, split100: Long?,
    split402: Long?, runTopSpeed: Int, onStart: () -> Unit, onStop: () -> Unit, onReset: () -> Unit,
    callback87: () -> Unit, onDtc: () -> Unit,
    changed1: Int, changed2: Int, changed3: Int, changed4: Int, changed5: Int, changed6: Int, changed7: Int,
    changed8: Int, changed9: Int, changed10: Int, changed11: Int, changed12: Int,
    composer: Composer, changed: Int,
): Any? = drawThrough(composer, changed) {
    Box(Modifier.fillMaxSize()) {
        @Suppress("UNCHECKED_CAST")
        when (mode) {
            DisplayMode.GAUGE -> ConnectLiveOverview(
                connected, rpm, speed, ect, tps, afr, battery, onConnect, onTune, speedLive,
                title = if (connected) connectionName.ifBlank { "เชื่อมต่อแล้ว" } else "ยังไม่เชื่อมต่อ",
                subtitle = speedSource, aux = CockpitAux(inj, ign, map, o2v, stf, ltf, topSpeed, topRpm),
            )
            DisplayMode.GRID -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                asContent(GaugeGridContent(rpm, speed, ect, tps, afr, battery, inj, ign, map, o2v, stf, ltf, topSpeed, topRpm, onResetTop, 0, 0))()
                HistoryGraph(history as List<ChartSeries>, Modifier.fillMaxWidth().height(180.dp).padding(top = 8.dp))
            }
            DisplayMode.VEHICLE -> ConnectedVehicleView(model, service, onOpenCatalog)
            DisplayMode.TUNING -> TuningView(model, service, 1f, onTuningBack, onLoadXdf, onLoadBin, onOpenCatalog)
        }
        if (toolsOpen) Column(
            Modifier.fillMaxSize().background(Connect.bg).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PanelTitle("เครื่องมือ", onCloseTools)
            listOf(
                ToolAction(Icons.Filled.GridView, "ค่าจริง", "ค่าสดทุกช่องพร้อมกราฟ", Connect.cyan, onGrid),
                ToolAction(Icons.Filled.Timer, "จับเวลา GPS", "0-60, 0-100 km/h และ 402 m", Connect.amber, onTimer),
                ToolAction(Icons.Filled.Warning, "ตรวจโค้ดปัญหา", "อ่าน/เคลียร์โค้ด DTC และนับจำนวนแฟลช", Connect.red, onDtc),
                ToolAction(Icons.Filled.Bluetooth, "เชื่อมต่อ Bluetooth", "ค้นหาและเลือกอุปกรณ์", Connect.blue, onDevices),
                ToolAction(Icons.Filled.SystemUpdate, "อัปเดต ESP32", "เฟิร์มแวร์ของตัวรับส่ง Bluetooth", Connect.violet, onFirmware),
            ).forEach { ConnectToolTile(it.icon, it.title, it.subtitle, it.tint, it.onClick, Modifier.fillMaxWidth()) }
        }
        if (timerOpen) Column(
            Modifier.fillMaxSize().background(Connect.bg).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            asContent(TimerCardContent(gpsFix, onCloseTimer, running, ready, elapsedMs, distanceM, split60, split100, split402, runTopSpeed, onStart, onStop, onReset, 0, 0))()
            asContent(TimerControlsContent(gpsFix, onCloseTimer, running, ready, elapsedMs, distanceM, split60, split100, split402, runTopSpeed, onStart, onStop, onReset, 0, 0))()
        }
    }
}

@Composable
private fun PanelTitle(title: String, onClose: () -> Unit) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(title, Modifier.weight(1f), color = Connect.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    TextButton(onClick = onClose) { Text("ปิด", color = Connect.muted) }
}

private fun splitText(ms: Long?) = ms?.let { "%d.%02d".format(it / 1000, it % 1000 / 10) } ?: "—"

/** The timer's card and its three split times. */
@Suppress("UNUSED_PARAMETER")
fun timerCardContent(
    gpsFix: Boolean, onClose: () -> Unit, running: Boolean, ready: Boolean, elapsedMs: Long, distanceM: Float,
    split60: Long?, split100: Long?, split402: Long?, topSpeed: Int, onStart: () -> Unit, onStop: () -> Unit,
    onReset: () -> Unit, changed1: Int, changed2: Int, composer: Composer, changed: Int,
): Any? = drawThrough(composer, changed) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PanelTitle("จับเวลา GPS", onClose)
        val compact = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        PerformanceTimerSurface(compact, running, ready, Connect.cyan, elapsedMs / 1000, elapsedMs % 1000 / 10, distanceM, topSpeed).Content()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            TimerStatItem("0-60 km/h", splitText(split60), "s", Connect.cyan)
            TimerStatItem("0-100 km/h", splitText(split100), "s", Connect.amber)
            TimerStatItem("402 m", splitText(split402), "s", Connect.green)
        }
    }
}

/** The timer's controls: start (with a GPS fix), stop while running, reset. */
@Suppress("UNUSED_PARAMETER")
fun timerControlsContent(
    gpsFix: Boolean, onClose: () -> Unit, running: Boolean, ready: Boolean, elapsedMs: Long, distanceM: Float,
    split60: Long?, split100: Long?, split402: Long?, topSpeed: Int, onStart: () -> Unit, onStop: () -> Unit,
    onReset: () -> Unit, changed1: Int, changed2: Int, composer: Composer, changed: Int,
): Any? = drawThrough(composer, changed) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (running) Button(onClick = onStop) { Text("หยุด") }
            else Button(onClick = onStart, enabled = gpsFix && !ready) { Text("เริ่ม") }
            OutlinedButton(onClick = onReset) { Text("รีเซ็ต") }
        }
        if (!gpsFix) Text("รอสัญญาณ GPS", Modifier.padding(top = 6.dp), color = Connect.muted, fontSize = 12.sp)
    }
}

/** The GRID: every live value laid out with the GaugeView widgets. */
@Suppress("UNUSED_PARAMETER")
fun gaugeLayoutContent(
    rpm: Int, speed: Int, ect: Int, tps: Float, afr: Float, battery: Float, inj: Float, ign: Float, map: Float,
    o2v: Float, stf: Float, ltf: Float, topSpeed: Int, topRpm: Int, onResetTop: () -> Unit,
    changed1: Int, changed2: Int, composer: Composer, changed: Int,
): Any? = drawThrough(composer, changed) {
    fun f(v: Float, digits: Int = 1) = if (v.isFinite()) "%.${digits}f".format(v) else "—"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RpmBar(rpm, 10000f, Modifier.fillMaxWidth().height(36.dp))
        // Each gauge sizes its text from its width, so each gets a square of its share, capped.
        fun RowScope.square(weight: Float, max: Int) = Modifier.weight(weight, fill = false).widthIn(max = max.dp).aspectRatio(1f)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            ArcGauge(if (tps.isFinite()) tps else 0f, 100f, "TPS", square(1f, 150))
            CenterGauge(rpm, speed, square(1.5f, 240))
            CircularGauge(if (afr.isFinite()) afr else 0f, "AFR", square(1f, 150))
        }
        listOf(
            listOf(Triple("ECT", "$ect", "°C"), Triple("BAT", f(battery), "V"), Triple("INJ", f(inj, 2), "ms"), Triple("IGN", f(ign), "°")),
            listOf(Triple("MAP", f(map, 0), "kPa"), Triple("O2", f(o2v, 2), "V"), Triple("STF", f(stf), "%"), Triple("LTF", f(ltf), "%")),
            listOf(Triple("TPS", f(tps), "%"), Triple("AFR", f(afr), ""), Triple("TOP", "$topSpeed", "km/h"), Triple("MAX", "$topRpm", "RPM")),
        ).forEach { row ->
            Row(Modifier.fillMaxWidth()) { row.forEach { (l, v, u) -> Box(Modifier.weight(1f)) { SmallDataText(l, v, u) } } }
        }
        TextButton(onClick = onResetTop) { Text("ล้างค่าสูงสุด", color = Connect.muted) }
    }
}
