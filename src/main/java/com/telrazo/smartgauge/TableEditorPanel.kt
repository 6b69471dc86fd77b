/*
 * Hosts the grid editor for one XdfTable, holding its UI state: a version counter, undo snapshots,
 * the selected cells, the focused cell, the value-entry text and the paste preview. Most of this
 * state is keyed to the table, so it starts fresh when a different table is shown. The grid, the
 * toolbar and the dialogs (value entry, paste, tools, zones, range) are drawn from this state;
 * TableEditorPanel reads it together with the current values and hands statistics and tool
 * callbacks to PcEditPanel.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telrazo.smartgauge.ui.theme.Connect

@Composable
fun TableEditor(
    connected: Boolean,
    fullscreen: Boolean,
    onFullscreen: () -> Unit,
    onChooseTable: () -> Unit,
    onSave: () -> Unit,
    onFlash: () -> Unit,
    table: XdfTable,
    binManager: BinManager,
    tableScale: Float,
    viewModel: MainViewModel,
    onValueChange: (row: Int, col: Int, value: Double) -> Unit,
) {
    val context = LocalContext.current
    val tableVersion = remember(table) { mutableIntStateOf(0) }
    // Reading the counter during composition subscribes this composable to it, so bumping
    // tableVersion forces a redraw.
    val values = remember(table, binManager, tableVersion.intValue) { binManager.readTableValues(table) }
    val toolsVisible = remember { mutableStateOf(false) }
    // With no increment the step is 1.0, so a nudge with direction -1 subtracts 1.0 from each
    // selected cell.
    val step      = table.increment ?: 1.0
    val undoStack = remember(table) { mutableStateOf<List<ByteArray>>(emptyList()) }
    val selectedCells = remember(table) { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    // The focus cell is saved as a two-number list so it survives recreation. Malformed saved data
    // restores as null, meaning no focus.
    val focusCell = rememberSaveable(
        table.rows, table.columns,
        stateSaver = Saver<Pair<Int, Int>?, Any>(
            save = { cell -> cell?.let { listOf(it.first, it.second) } },
            restore = { raw ->
                val parts = raw as? List<*> ?: return@Saver null
                if (parts.size != 2 || parts[0] !is Number || parts[1] !is Number) return@Saver null
                (parts[0] as Number).toInt() to (parts[1] as Number).toInt()
            }
        )
    ) { mutableStateOf<Pair<Int, Int>?>(null) }
    val entryText = rememberSaveable(table.rows, table.columns) { mutableStateOf("") }
    val entryOpen = rememberSaveable(table.rows, table.columns) { mutableStateOf(false) }
    // Unlike the table-keyed state, this preview is remembered without keys, so a change of table
    // alone does not clear it.
    val pastePreview = remember { mutableStateOf<Map<Pair<Int, Int>, Double>?>(null) }
    // The clipboard outlives a change of table, so cells copied from one table paste into another.
    val clipboard = remember { mutableStateOf<TuneClipboard?>(null) }
    val fitWhole = remember { mutableStateOf(false) }
    val showPanel = remember { mutableStateOf(true) }
    val panMode = remember { mutableStateOf(false) }
    val liveTuneEnabled = remember { mutableStateOf(false) }
    val zoneColorsVisible = remember { mutableStateOf(false) }
    val surface3D = remember { mutableStateOf(false) }
    val editorMenu = remember { mutableStateOf(false) }
    val pcZonesVisible = remember { mutableStateOf(false) }
    val rangeVisible = remember { mutableStateOf(false) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val mathOpValue = remember { mutableStateOf("") }
    val yAxisValues = remember(table, binManager, tableVersion.intValue) { axisValues(binManager, table.yAxis, table.rows) }
    val xAxisValues = remember(table, binManager, tableVersion.intValue) { axisValues(binManager, table.xAxis, table.columns) }
    val yTitle = table.yAxis?.title.orEmpty().ifBlank { "Y" }
    val xTitle = table.xAxis?.title.orEmpty().ifBlank { "X" }
    val integerTable = values.all { row -> row.all { it == kotlin.math.floor(it) } }
    val zones = remember(table, yAxisValues, xAxisValues) { pcZoneCells(table, yAxisValues, xAxisValues) }
    val reading by viewModel.afrReading.collectAsState()
    val liveCell = reading?.takeIf { liveTuneEnabled.value }?.let { liveTuneCell(table, yAxisValues, xAxisValues, it.rpm.toDouble(), it.tps) }
    val applyZones: (Map<Pair<Int, Int>, Double>) -> Unit = { change ->
        selectedCells.value = change.keys
        tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { v, r, c ->
            TuneAdjustment.percent(v, change.getValue(r to c))
        }
    }
    val hs = rememberScrollState()
    val vs = rememberScrollState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(fitWhole.value) { resetScrollIfFitWhole(vs, hs, fitWhole) }

    val gridArea: @Composable Modifier.() -> Unit = {
        val mod = this
        if (surface3D.value) {
            Box(mod.fillMaxWidth()) {
                TuneSurface3D(values, yAxisValues, xAxisValues, xTitle, yTitle, selectedCells.value) { cell ->
                    selectedCells.value = setOf(cell)
                    focusCell.value = cell
                }
            }
        } else Row(mod.fillMaxWidth()) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
                val density = LocalDensity.current
                val fit = fitTuneGrid(maxWidth.value, maxHeight.value, table.rows, table.columns, density.density)
                val scale = zoom.floatValue * tableScale
                val cw = if (fitWhole.value) fit.cellWidth.dp else (58 * scale).dp
                val ch = if (fitWhole.value) fit.cellHeight.dp else (30 * scale).dp
                val hw = if (fitWhole.value) fit.headerWidth.dp else (56 * tableScale).dp
                val hh = if (fitWhole.value) fit.headerHeight.dp else (26 * tableScale).dp
                val cwPx = rememberUpdatedState(with(density) { cw.toPx() })
                val chPx = rememberUpdatedState(with(density) { ch.toPx() })
                val hwPx = rememberUpdatedState(with(density) { hw.toPx() })
                val hhPx = rememberUpdatedState(with(density) { hh.toPx() })
                val lastTapCell = remember { mutableStateOf<Pair<Int, Int>?>(null) }
                val lastTapAt = remember { mutableLongStateOf(0L) }
                val fontSize = (if (fitWhole.value) minOf(12f, fit.cellHeight * 0.45f) else 12f * scale).sp
                val min = values.minOf { it.minOrNull() ?: 0.0 }
                val max = values.maxOf { it.maxOrNull() ?: 0.0 }
                Column(
                    Modifier.fillMaxSize()
                        .pointerInput(table, values) {
                            tableGestures(this, density, scope, values, 24.dp.toPx(), hs, vs, table, hwPx, hhPx, cwPx, chPx, panMode, selectedCells, focusCell, fitWhole, zoom, lastTapCell, lastTapAt, integerTable, entryText, entryOpen)
                        }
                        .horizontalScroll(hs, enabled = false)
                        .verticalScroll(vs, enabled = false)
                ) {
                    Row {
                        GridCellText(Modifier.size(hw, hh), "$yTitle \\ $xTitle", Connect.panel, fontSize * 0.8f, Connect.muted)
                        xAxisValues.forEach { GridCellText(Modifier.size(cw, hh), axisFmt(it), Connect.panel, fontSize, Connect.cyan) }
                    }
                    values.forEachIndexed { r, row ->
                        Row {
                            GridCellText(Modifier.size(hw, ch), axisFmt(yAxisValues[r]), Connect.panel, fontSize, Connect.cyan)
                            row.forEachIndexed { c, v ->
                                val cell = r to c
                                val selected = cell in selectedCells.value
                                val zone = zones[cell]
                                val color = if (zoneColorsVisible.value && zone != null) Color(pcZoneColors[zone]).copy(alpha = 0.55f) else heatmapColor(v, min, max)
                                val edge = when { cell == liveCell -> Connect.amber; selected -> Connect.white; else -> Connect.bg }
                                GridCellText(
                                    Modifier.size(cw, ch).border(if (selected || cell == liveCell) 2.dp else 0.5.dp, edge),
                                    fmt(v), color, fontSize, Color.White
                                )
                            }
                        }
                    }
                }
            }
            if (zoneColorsVisible.value && zones.isNotEmpty()) PcEasyTuneDock(zones, { selectedCells.value = it }, applyZones)
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        TableEditorBoxContent(
            fitWhole, table, showPanel, integerTable, yTitle, yAxisValues, xTitle, xAxisValues, fmt(step),
            selectedCells, values, binManager, onValueChange, undoStack, context, tableVersion, step, focusCell,
            viewModel, clipboard, pastePreview, entryText, entryOpen, toolsVisible, panMode, onChooseTable,
            liveTuneEnabled, zoneColorsVisible, fullscreen, onFullscreen, surface3D, editorMenu, zoom, onSave,
            onFlash, connected, pcZonesVisible, rangeVisible, gridArea,
        )(this)
    }

    // Value entry (= + % ×) for the selected cells, opened by double-tap, hold or the panel.
    if (entryOpen.value) {
        AlertDialog(
            onDismissRequest = { entryOpen.value = false },
            confirmButton = { TextButton(onClick = { entryOpen.value = false }) { Text(CANCEL) } },
            title = { Text("ใส่ค่า • ${selectedCells.value.size} ช่อง") },
            text = {
                TableEditorContent(
                    entryText, entryText.value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }, selectedCells, values,
                    binManager, onValueChange, undoStack, context, tableVersion, entryOpen,
                )()
            },
        )
    }
    pastePreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { pastePreview.value = null },
            confirmButton = {
                TextButton(onClick = {
                    selectedCells.value = preview.keys
                    tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { v, r, c -> preview[r to c] ?: v }
                    pastePreview.value = null
                }) { Text("วาง") }
            },
            dismissButton = { TextButton(onClick = { pastePreview.value = null }) { Text(CANCEL) } },
            title = { Text("วางค่า ${preview.size} ช่อง") },
            text = { Text("จาก ${clipboard.value?.source.orEmpty()} • แก้เฉพาะไฟล์ที่เปิดอยู่") },
        )
    }
    if (toolsVisible.value) {
        Dialog(onDismissRequest = { toolsVisible.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.92f), shape = RoundedCornerShape(16.dp), color = Connect.bg) {
                TableEditorToolsContent(
                    table, binManager, selectedCells, values, onValueChange, undoStack, context, tableVersion,
                    toolsVisible, mathOpValue, viewModel, connected, yAxisValues, xAxisValues,
                )()
            }
        }
    }
    if (pcZonesVisible.value) {
        PcZonePanel(zones, { pcZonesVisible.value = false }, { selectedCells.value = it }, applyZones)
    }
    if (rangeVisible.value) {
        RangePicker(yAxisValues, xAxisValues, zones, { rangeVisible.value = false }) {
            selectedCells.value = it
            rangeVisible.value = false
        }
    }
}

/** An axis's values, or the indexes when the axis is missing or its count does not fit the table. */
private fun axisValues(binManager: BinManager, axis: XdfAxis?, count: Int): DoubleArray =
    axis?.let { runCatching { binManager.readAxisValues(it) }.getOrNull() }?.takeIf { it.size == count }
        ?: DoubleArray(count) { it.toDouble() }

@Composable
private fun GridCellText(modifier: Modifier, text: String, bg: Color, fontSize: androidx.compose.ui.unit.TextUnit, color: Color) {
    Box(modifier.background(bg), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = fontSize, maxLines = 1, overflow = TextOverflow.Clip)
    }
}

@Composable
internal fun TableEditorPanel(
    modifier: Modifier,
    sheetStyle: Boolean,
    integerTable: Boolean,
    yTitle: String,
    yAxisValues: DoubleArray,
    xTitle: String,
    xAxisValues: DoubleArray,
    stepLabel: String,
    selectedCells: MutableState<Set<Pair<Int, Int>>>,
    values: Array<DoubleArray>,
    binManager: BinManager,
    onValueChange: (row: Int, col: Int, value: Double) -> Unit,
    undoStack: MutableState<List<ByteArray>>,
    context: Context,
    tableVersion: MutableIntState,
    step: Double,
    focusCell: MutableState<Pair<Int, Int>?>,
    table: XdfTable,
    viewModel: MainViewModel,
    clipboard: MutableState<TuneClipboard?>,
    pastePreview: MutableState<Map<Pair<Int, Int>, Double>?>,
    entryText: MutableState<String>,
    entryOpen: MutableState<Boolean>,
    toolsVisible: MutableState<Boolean>,
) {
    // Edit panel showing selection statistics and the selection / value tools.
        val selected = selectedCells.value
        val selectedValues = selected.map { (row, col) -> values[row][col] }
        PcEditPanel(
            modifier,
            sheetStyle,
            selected.size,
            selectedValues.minOrNull(),
            selectedValues.takeIf { it.isNotEmpty() }?.average(),
            selectedValues.maxOrNull(),
            ::fmt,
            if (selected.isEmpty()) "" else {
                // The range label spans the smallest and largest selected row and column. Cells
                // (2,1) and (4,3) give rows 2–4 and columns 1–3, looked up in the axis values.
                val rows = selected.map { it.first }
                val cols = selected.map { it.second }
                "$yTitle ${axisFmt(yAxisValues[rows.min()])}–${axisFmt(yAxisValues[rows.max()])} · " +
                    "$xTitle ${axisFmt(xAxisValues[cols.min()])}–${axisFmt(xAxisValues[cols.max()])}"
            },
            stepLabel,
            { pct -> tableEditorPercent(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion, pct) },
            { direction -> tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { value, _, _ -> value + direction * step } },
            {
                // The entry box opens prefilled with the focused cell's formatted value, or empty
                // when no cell is focused.
                entryText.value = focusCell.value?.let { tableEditorEntryValue(values[it.first][it.second], integerTable) } ?: ""
                entryOpen.value = true
            },
            PanelInterpolateReference(values, selectedCells, binManager, onValueChange, context, undoStack, tableVersion),
            PanelSmoothReference(selectedCells, table, values, binManager, onValueChange, context, undoStack, tableVersion),
            {
                runCatching { copyTuneCells(table.title, values.map { it.toList() }, selected, selected.size == table.rows * table.columns) }
                    .onSuccess { clipboard.value = it; Toast.makeText(context, "คัดลอก ${it.cells.size} ช่อง", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
            },
            clipboard.value != null,
            {
                clipboard.value?.let { clip ->
                    runCatching { pasteTuneCells(clip, table.rows, table.columns, selected) }
                        .onSuccess { pastePreview.value = it }
                        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                }
            },
            {
                // Row selection uses the focused cell's row and does nothing when no cell is
                // focused.
                focusCell.value?.let { selectedCells.value = gridRow(table.rows, table.columns, it.first) }
            },
            {
                focusCell.value?.let { selectedCells.value = gridColumn(table.rows, table.columns, it.second) }
            },
            { selectedCells.value = allCells(table) },
            { selectedCells.value = emptySet() },
            { toolsVisible.value = true },
        )
}
