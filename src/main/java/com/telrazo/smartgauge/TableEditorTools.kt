/*
 * The table editor's shared pieces: the edit helpers that every tool goes through (each change of
 * a selection is one undo step, and is written cell by cell through onValueChange), the touch
 * gesture of the grid, the overflow menu, the small buttons and labels, the edit panel's frame,
 * the live AFR panel and the flag switch handler.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared labels for the choose and cancel actions, kept as constants so callers use one text.
 */
internal const val CHOOSE = "เลือก"
internal const val CANCEL = "ยกเลิก"

/** A cell value as shown: whole numbers without decimals, others with at most two. */
internal fun fmt(v: Double): String =
    if (v == kotlin.math.floor(v) && abs(v) < 1e15) "%.0f".format(v)
    else BigDecimal(v.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** An axis breakpoint as shown: large values without decimals. */
internal fun axisFmt(v: Double): String = if (abs(v) >= 100) "%.0f".format(v) else fmt(v)

/** The title cut to its first 28 characters, for the toolbar chip. */
internal fun shortTableLabel(title: String): String = if (title.length <= 28) title else title.take(27) + "…"

/**
 * Integer tables round to the nearest whole number, so 12.6 gives "13". Other tables go through
 * fmt, so 12.345 becomes 12.35 with HALF_UP, and 12.50 becomes "12.5" once trailing zeros are
 * stripped.
 */
internal fun tableEditorEntryValue(v: Double, integerTable: Boolean): String = if (integerTable) v.roundToLong().toString() else fmt(v)

/**
 * Every (row, col) pair of the table, row by row: a 2×3 table gives 6 pairs. The set is empty when
 * rows or columns is 0.
 */
internal fun allCells(table: XdfTable): Set<Pair<Int, Int>> =
    (0 until table.rows).flatMap { r -> (0 until table.columns).map { r to it } }.toSet()

/**
 * These thin wrappers read or write .value on the given holder directly, so a write recomposes
 * readers like any MutableState assignment.
 */
internal fun tableEditorEntryText(state: MutableState<String>): String = state.value
internal fun tableEditorSetEntryText(state: MutableState<String>, value: String) { state.value = value }
internal fun tableEditorSetEntryOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun tableEditorSelectedCells(state: MutableState<Set<Pair<Int, Int>>>): Set<Pair<Int, Int>> = state.value
internal fun tableEditorFitWhole(state: MutableState<Boolean>): Boolean = state.value
internal fun tableEditorSetShowPanel(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Writes transform(value, row, col) into every selected cell as one undo step. A value that the
 * BIN refuses restores the cells written before it and shows why, so the selection changes whole or
 * not at all.
 */
internal fun tableEditorApplyToSelection(
    selectedCells: MutableState<Set<Pair<Int, Int>>>,
    values: Array<DoubleArray>,
    binManager: BinManager,
    onValueChange: (Int, Int, Double) -> Unit,
    context: Context,
    undoStack: MutableState<List<ByteArray>>,
    tableVersion: MutableIntState,
    transform: (Double, Int, Int) -> Double,
) {
    // The selection is read once here; cells selected after this point are not included in this
    // edit.
    val cells = selectedCells.value
    // An empty selection returns before the snapshot, so it adds no undo step and does not bump
    // tableVersion.
    if (cells.isEmpty()) return
    // A full copy of the BIN is taken before any write. It serves both as the undo entry on
    // success and as the rollback source on failure.
    val snapshot = binManager.binData.copyOf()
    try {
        // transform gets the cell's value from values together with its row and column. Cells are
        // written in the Set's iteration order, and the first exception stops the loop.
        cells.forEach { (r, c) -> onValueChange(r, c, transform(values[r][c], r, c)) }
        // The snapshot is pushed only after every write succeeded. takeLast(50) caps the stack, so
        // the 51st push drops the oldest entry.
        undoStack.value = (undoStack.value + snapshot).takeLast(50)
    } catch (e: Exception) {
        // copyInto overwrites the existing binData array rather than replacing it, so binManager
        // keeps the same array. When the exception has no message, a fixed fallback text is shown
        // instead.
        snapshot.copyInto(binManager.binData)
        Toast.makeText(context, e.message ?: "แก้ค่าไม่ได้", Toast.LENGTH_SHORT).show()
    }
    // This bump runs on both success and rollback, so the grid redraws from the BIN either way.
    tableVersion.intValue++
}

/**
 * The call delegates to tableEditorApplyToSelection with TuneAdjustment.percent on each old value.
 * Row and column are ignored, so every selected cell gets the same percent.
 */
internal fun tableEditorPercent(
    selectedCells: MutableState<Set<Pair<Int, Int>>>, values: Array<DoubleArray>, binManager: BinManager,
    onValueChange: (Int, Int, Double) -> Unit, context: Context, undoStack: MutableState<List<ByteArray>>,
    tableVersion: MutableIntState, percent: Double,
) = tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { v, _, _ ->
    TuneAdjustment.percent(v, percent)
}

/** Fills the selected cells between the ends of each selected row (horizontal) or column. */
internal fun tableEditorInterpolate(
    values: Array<DoubleArray>, selectedCells: MutableState<Set<Pair<Int, Int>>>, binManager: BinManager,
    onValueChange: (Int, Int, Double) -> Unit, context: Context, undoStack: MutableState<List<ByteArray>>,
    tableVersion: MutableIntState, horizontal: Boolean,
) {
    // The grid is converted to lists and interpolated once, before any cell is written. Every
    // filled value therefore comes from the original values, not from cells written earlier in the
    // same pass.
    val filled = interpolateGrid(values.map { it.toList() }, selectedCells.value, horizontal)
    // Cells that interpolateGrid left out of filled keep their current value through the ?: v
    // fallback.
    tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { v, r, c -> filled[r to c] ?: v }
}

/** Sets each selected cell to the mean of itself and its neighbours inside the table. */
internal fun tableEditorSmooth(
    selectedCells: MutableState<Set<Pair<Int, Int>>>, table: XdfTable, values: Array<DoubleArray>, binManager: BinManager,
    onValueChange: (Int, Int, Double) -> Unit, context: Context, undoStack: MutableState<List<ByteArray>>,
    tableVersion: MutableIntState,
) = tableEditorApplyToSelection(selectedCells, values, binManager, onValueChange, context, undoStack, tableVersion) { _, r, c ->
    val around = (r - 1..r + 1).filter { it in 0 until table.rows }
        .flatMap { rr -> (c - 1..c + 1).filter { it in 0 until table.columns }.map { values[rr][it] } }
    // The neighbourhood includes the cell itself and is clipped to the table. A corner averages 4
    // values, an edge cell 6, and an interior cell 9. For example, a corner with 10, 12, 14 and 16
    // becomes 13.
    around.average()
}

/**
 * Undo pops one BIN snapshot that tableEditorApplyToSelection pushed. It restores the whole file,
 * not just the cells that were changed.
 */
internal fun tableEditorUndo(binManager: BinManager, undoStack: MutableState<List<ByteArray>>, tableVersion: MutableIntState) {
    // An empty stack returns without touching the BIN or tableVersion.
    val last = undoStack.value.lastOrNull() ?: return
    // copyInto throws if the snapshot is longer than binData, so snapshots must come from the same
    // BIN size.
    last.copyInto(binManager.binData)
    // The entry is dropped only after it has been copied back, so a failed copy leaves the stack
    // unchanged.
    undoStack.value = undoStack.value.dropLast(1)
    // Bumping the version makes the grid re-read the restored values.
    tableVersion.intValue++
}

/**
 * One gesture on the grid: a tap or drag from a cell selects the cell or the rectangle it spans, a
 * tap on a header selects its row or column (the corner selects all), a drag in pan mode or with
 * two fingers scrolls, a pinch zooms, and a double tap or a 5 s hold opens the value entry.
 */
internal fun awaitTableGesture(
    density: Density, coroutineScope: CoroutineScope, values: Array<DoubleArray>, edgePx: Float, hs: ScrollState,
    vs: ScrollState, table: XdfTable, hwPx: State<Float>, hhPx: State<Float>, cwPx: State<Float>, chPx: State<Float>,
    panMode: MutableState<Boolean>, selectedCells: MutableState<Set<Pair<Int, Int>>>, focusCell: MutableState<Pair<Int, Int>?>,
    fitWhole: MutableState<Boolean>, zoom: MutableFloatState, lastTapCell: MutableState<Pair<Int, Int>?>,
    lastTapAt: MutableLongState, integerTable: Boolean, entryText: MutableState<String>, entryOpen: MutableState<Boolean>,
): suspend AwaitPointerEventScope.() -> Unit = {
    fun hitAt(p: Offset): GridHit {
        // Adding the scroll offsets turns viewport coordinates into content coordinates, so hits
        // stay correct after scrolling.
        val x = p.x + hs.value
        val y = p.y + vs.value
        // The header width is subtracted and the result divided by the cell width. With hw 80, cw
        // 60 and x 215, (215−80)/60 = 2.25 gives column 2. coerceIn clamps touches past the last
        // column, and it throws if the table has no columns.
        val col = ((x - hwPx.value) / cwPx.value).toInt().coerceIn(0, table.columns - 1)
        val row = ((y - hhPx.value) / chPx.value).toInt().coerceIn(0, table.rows - 1)
        return when {
            // The corner test must come first, because a corner point also lies inside both the
            // column-header band and the row-header band.
            x < hwPx.value && y < hhPx.value -> CornerHit
            y < hhPx.value -> ColHit(col)
            x < hwPx.value -> RowHit(row)
            else -> CellHit(row, col)
        }
    }
    fun openEntry() {
        // The entry starts with the focused cell's value in editor format, or empty text when no
        // cell has focus.
        entryText.value = focusCell.value?.let { tableEditorEntryValue(values[it.first][it.second], integerTable) } ?: ""
        entryOpen.value = true
    }
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = hitAt(down.position)
    var anchor: Pair<Int, Int>? = null
    when (start) {
        is CellHit -> if (!panMode.value) {
            // In pan mode a cell touch sets no anchor and changes no selection, so any movement
            // scrolls instead. Header and corner taps select in either mode.
            anchor = start.row to start.col
            selectedCells.value = setOf(start.row to start.col)
            focusCell.value = start.row to start.col
        }
        is RowHit -> selectedCells.value = gridRow(table.rows, table.columns, start.row)
        is ColHit -> selectedCells.value = gridColumn(table.rows, table.columns, start.col)
        else -> selectedCells.value = allCells(table)
    }
    var moved = false
    var heldMs = 0L
    var entryOpened = false
    while (true) {
        // Polling in 100 ms slices lets a silent hold be timed. Only slices with no pointer event
        // add to heldMs, so time spent receiving events is not counted.
        val event = withTimeoutOrNull(100L) { awaitPointerEvent() }
        if (event == null) {
            heldMs += 100
            // The hold opens the entry at most once per gesture, and never after the finger has
            // moved.
            if (!moved && !entryOpened && shouldOpenHoldEditor(heldMs, true, selectedCells.value.size)) {
                openEntry(); entryOpened = true
            }
            // A timeout carries no pointer data, so the loop simply waits again.
            continue
        }
        val pressed = event.changes.filter { it.pressed }
        // The gesture ends when no pointer is still pressed.
        if (pressed.isEmpty()) break
        // A second finger marks the gesture as moved, so lifting it is never treated as a tap and
        // no selection drag follows.
        if (pressed.size > 1) {
            moved = true
            val factor = event.calculateZoom()
            // Zoom changes only when the pinch factor differs from 1. It also leaves fit-to-screen
            // mode, so the chosen zoom is not overridden.
            if (factor != 1f) { fitWhole.value = false; zoom.floatValue = tuneZoom(zoom.floatValue, factor) }
            val pan = event.calculatePan()
            // Scrolling suspends, so it is launched on coroutineScope while this loop keeps
            // reading events.
            coroutineScope.launch { scrollByPan(vs, pan, hs) }
            // Every change is consumed so other handlers do not act on the pinch.
            event.changes.forEach { it.consume() }
            continue
        }
        val change = pressed.first()
        // Once the finger passes touchSlop from the down point, moved stays true for the rest of
        // the gesture.
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
        // Below the slop nothing happens, which keeps a jittery tap a tap.
        if (!moved) continue
        val from = anchor
        // Without an anchor (header start or pan mode), or while pan mode is on, the finger's
        // movement since the previous event scrolls the grid.
        if (from == null || panMode.value) {
            val drag = change.position - change.previousPosition
            coroutineScope.launch { scrollByDrag(vs, drag, hs) }
        } else {
            val hit = hitAt(change.position)
            if (hit is CellHit) {
                // The selection is the inclusive rectangle between the anchor and the current
                // cell. Anchor (1,4) and hit (3,2) give rows 1..3 by columns 2..4, which is 9
                // cells.
                selectedCells.value = (minOf(from.first, hit.row)..maxOf(from.first, hit.row)).flatMap { r ->
                    (minOf(from.second, hit.col)..maxOf(from.second, hit.col)).map { r to it }
                }.toSet()
                // Focus follows the finger, so the entry opens on the last cell touched.
                focusCell.value = hit.row to hit.col
            }
            // Near an edge of the grid the selection scrolls on.
            val ex = when { change.position.x > size.width - edgePx -> edgePx / 4; change.position.x < hwPx.value + edgePx / 2 -> -edgePx / 4; else -> 0f }
            // With edgePx 80, the bottom 80 px scrolls down 20 px per event. Within 40 px below
            // the header row it scrolls up 20 px. The x test above works the same way against the
            // right edge and the row-header column.
            val ey = when { change.position.y > size.height - edgePx -> edgePx / 4; change.position.y < hhPx.value + edgePx / 2 -> -edgePx / 4; else -> 0f }
            // Each event launches its own scroll, so holding still near an edge scrolls only as
            // events arrive.
            if (ex != 0f || ey != 0f) coroutineScope.launch { scrollByDelta(hs, ex, vs, ey) }
        }
        // Consuming the change keeps parent scroll handlers from acting on the same drag.
        change.consume()
    }
    if (!moved && !entryOpened && start is CellHit) {
        // Only an unmoved tap that started on a cell, and did not open the hold entry, counts
        // toward a double tap.
        val cell = start.row to start.col
        // Both taps are compared by their down times. A second down on the same cell within 400 ms
        // of the previous one opens the entry.
        if (lastTapCell.value == cell && down.uptimeMillis - lastTapAt.longValue < 400) openEntry()
        // The tap is recorded even when it opened the entry, so a third quick tap on that cell
        // opens it again.
        lastTapCell.value = cell
        lastTapAt.longValue = down.uptimeMillis
    }
}

/** The editor's overflow menu: whole-table copy and paste, zoom, save, flash and the tool sheets. */
@Composable
internal fun ColumnScope.tableEditorMenuHost(
    table: XdfTable, selectedCells: MutableState<Set<Pair<Int, Int>>>, viewModel: MainViewModel, values: Array<DoubleArray>,
    context: Context, clipboard: MutableState<TuneClipboard?>, pastePreview: MutableState<Map<Pair<Int, Int>, Double>?>,
    fitWhole: MutableState<Boolean>, zoom: MutableFloatState, onSave: () -> Unit, onFlash: () -> Unit, connected: Boolean,
    editorMenu: MutableState<Boolean>, toolsVisible: MutableState<Boolean>, pcZonesVisible: MutableState<Boolean>,
    rangeVisible: MutableState<Boolean>,
) {
    // Each item closes the menu before running its action, so an action that opens a sheet does
    // not leave the menu showing.
    val item: @Composable (String, Boolean, () -> Unit) -> Unit = { label, enabled, action ->
        DropdownMenuItem(text = { Text(label) }, enabled = enabled, onClick = { editorMenu.value = false; action() })
    }
    item("คัดลอกทั้งตาราง", true) {
        // Copies every cell together with the table title into the shared clipboard.
        clipboard.value = copyTuneCells(table.title, values.map { it.toList() }, allCells(table), true)
        Toast.makeText(context, "คัดลอกทั้งตาราง", Toast.LENGTH_SHORT).show()
    }
    // The paste item is enabled only while the clipboard holds a copy whose wholeTable flag is
    // true.
    item("วางทั้งตาราง", clipboard.value?.wholeTable == true) {
        // The result goes into pastePreview and is not written to the BIN here. A size mismatch or
        // other failure is reported as a toast with the exception's message.
        runCatching { pasteTuneCells(clipboard.value!!, table.rows, table.columns, emptySet()) }
            .onSuccess { pastePreview.value = it }
            .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
    }
    // 1.25 and 0.8 multiply to 1, so zooming in then out returns to the start unless tuneZoom
    // clamped the value.
    item("ขยาย +", true) { fitWhole.value = false; zoom.floatValue = tuneZoom(zoom.floatValue, 1.25f) }
    item("ย่อ −", true) { fitWhole.value = false; zoom.floatValue = tuneZoom(zoom.floatValue, 0.8f) }
    item("เครื่องมือ / Auto AFR", true) { toolsVisible.value = true }
    item("จูนแบบ PC ตามโซน", true) { pcZonesVisible.value = true }
    item("เลือกช่วงแกน", true) { rangeVisible.value = true }
    item("บันทึก BIN", true, onSave)
    // Flashing is enabled only while connected. Saving is always enabled.
    item("อัดเข้า ECU", connected, onFlash)
    // The selection count and active file label appear only while at least one cell is selected.
    if (selectedCells.value.isNotEmpty()) Text("เลือก ${selectedCells.value.size} ช่อง • ${viewModel.activeFileLabel.value}", Modifier.padding(12.dp), color = Connect.muted, fontSize = 11.sp)
}

@Composable
internal fun PanelButton(
    text: String,
    modifier: Modifier,
    enabled: Boolean = true,
    tint: Color = Connect.text,
    bg: Color = Connect.panel,
    minHeight: Dp = 40.dp,
    onClick: () -> Unit,
) {
    // The height is a minimum, not a fixed size. The border uses the tint at half alpha when
    // enabled and the soft stroke when disabled, and labels stay on one line.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = minHeight),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
        border = BorderStroke(1.dp, if (enabled) tint.copy(alpha = 0.5f) else Connect.strokeSoft),
        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(containerColor = bg, contentColor = tint),
    ) { Text(text, fontSize = 12.sp, maxLines = 1) }
}

@Composable
internal fun ToolChip(text: String, selected: Boolean = false, enabled: Boolean = true, accent: Boolean = false, onClick: () -> Unit) {
    // The fill colour depends on selection alone. The amber border shows only for an accent chip
    // that is enabled.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Connect.cyan else Connect.panel,
        border = BorderStroke(1.dp, if (accent && enabled) Connect.amber else Connect.strokeSoft),
    ) {
        // The text colour follows precedence: selected wins over disabled, and disabled wins over
        // accent.
        Text(
            text,
            color = when { selected -> Color(0xFF041019); !enabled -> Connect.faint; accent -> Connect.amber; else -> Connect.soft },
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

@Composable
internal fun TableEditorEntryLabel() = Text("ค่าใหม่")

@Composable
internal fun TableEditorButtonLabel(label: String) = Text(label, fontSize = 12.sp, maxLines = 1)

/** The edit panel's frame around PcEditPanelContent. */
@Composable
internal fun PcEditPanel(
    modifier: Modifier, compact: Boolean, count: Int, min: Double?, avg: Double?, max: Double?, fmt: (Double) -> String,
    axisInfo: String, stepLabel: String, onPercent: (Double) -> Unit, onStep: (Double) -> Unit, onEntry: () -> Unit,
    onInterpolate: (Boolean) -> Unit, onSmooth: () -> Unit, onCopy: () -> Unit, canPaste: Boolean, onPaste: () -> Unit,
    onRow: () -> Unit, onCol: () -> Unit, onAll: () -> Unit, onClear: () -> Unit, onMore: () -> Unit,
) {
    // Arguments are positional: the statistics go on in the order min, max, avg, and count > 0 is
    // passed as a flag ahead of count itself.
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Connect.panel, border = BorderStroke(1.dp, Connect.strokeSoft)) {
        PcEditPanelContent(
            compact, axisInfo, onMore, count > 0, count, min, max, avg, fmt, Connect.green, Connect.red, onPercent,
            stepLabel, onStep, onEntry, onInterpolate, onSmooth, onCopy, canPaste, onPaste, onRow, onCol, onAll, onClear,
        )
    }
}

/**
 * Auto AFR: while recording, each live sample from the connection is summed into the selected cell
 * nearest its RPM and TPS; cells with enough samples get a correction toward the target AFR.
 */
@Composable
internal fun LiveAfrPanel(
    viewModel: MainViewModel,
    isConnected: Boolean,
    supported: Boolean,
    yAxisValues: DoubleArray?,
    xAxisValues: DoubleArray?,
    selectedCells: Set<Pair<Int, Int>>,
    onApplyCorrection: (Map<Pair<Int, Int>, Double>) -> Unit,
) {
    // Each new reading from the view model recomposes the panel and retriggers the capture effect.
    val reading by viewModel.afrReading.collectAsState()
    // The session is remembered, so samples survive recomposition but are lost when the panel
    // leaves the composition.
    val session = remember { LiveAfrSession() }
    var recording by remember { mutableStateOf(false) }
    var samples by remember { mutableIntStateOf(0) }
    var targetText by remember { mutableStateOf("13.2") }
    // Unparsable text, or a value outside 8 to 25, gives null. For example, "30" yields no
    // corrections at all.
    val target = targetText.toDoubleOrNull()?.takeIf { it in 8.0..25.0 }
    // The effect restarts whenever the reading or the recording flag changes. Turning recording on
    // therefore captures the current reading at once.
    LaunchedEffect(reading, recording) {
        val r = reading
        if (recording && r != null && yAxisValues != null && xAxisValues != null) {
            // The axes and the current selection are passed with each sample, so changing the
            // selection mid-recording affects only later samples.
            session.capture(r, System.currentTimeMillis(), yAxisValues, xAxisValues, selectedCells)
            // samples is the Compose state that the counter text reads, copied from the session
            // after each capture.
            samples = session.count()
        }
    }
    // Corrections are recomputed on every recomposition from the whole session and the current
    // target.
    val corrections = target?.let { session.corrections(it) }.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val order = listOf("RPM", "TPS", "AFR")
        // With no reading, params is empty.
        val params = reading?.let { mapOf("RPM" to it.rpm.toFloat(), "TPS" to it.tps.toFloat(), "AFR" to it.afr.toFloat()) }.orEmpty()
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.height(64.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // PcLiveValuesGridItem returns a composable lambda, which is invoked here with the
            // item scope and index.
            items(order.size) { index -> PcLiveValuesGridItem(order, order, params, isConnected)(this, index) }
        }
        when {
            // Only the first matching message shows, in this order: unsupported table, then no
            // connection, then empty selection.
            !supported -> Text("ตารางนี้ใช้ Auto AFR ไม่ได้ (ต้องเป็นตารางน้ำมัน แกน RPM × TPS)", color = Connect.amber, fontSize = 13.sp)
            !isConnected -> Text("เชื่อมต่อกล่องก่อน เพื่ออ่าน AFR สด", color = Connect.amber, fontSize = 13.sp)
            selectedCells.isEmpty() -> Text("เลือกช่องที่จะเก็บค่า AFR ก่อน", color = Connect.muted, fontSize = 13.sp)
        }
        OutlinedTextField(targetText, { targetText = it }, label = { Text("AFR เป้าหมาย") }, singleLine = true)
        Text("เก็บแล้ว $samples ค่า • แก้ได้ ${corrections.size} ช่อง (ช่องละ 5 ค่าขึ้นไป)", color = Connect.soft, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Starting requires a supported table, a live connection and a selection. The same
            // conditions gate the button while it reads stop.
            PanelButton(if (recording) "หยุดเก็บ" else "เริ่มเก็บ", Modifier.weight(1f), supported && isConnected && selectedCells.isNotEmpty()) { recording = !recording }
            // Clear empties the session and counter but leaves recording as it was.
            PanelButton("ล้าง", Modifier.weight(1f)) { session.clear(); samples = 0 }
            // After the corrections are handed over, the session is cleared and recording stops,
            // so one set of samples is applied at most once.
            PanelButton("ใช้แก้ ${corrections.size} ช่อง", Modifier.weight(1.4f), corrections.isNotEmpty(), Connect.green) {
                onApplyCorrection(corrections); session.clear(); samples = 0; recording = false
            }
        }
    }
}

@Composable
internal fun PcLiveValuesCardContent(accent: Color, connected: Boolean, icon: ImageVector, pid: String, value: Float?, isCore: Boolean) {
    Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Core values get the larger 18 dp icon, and the others get 14 dp.
        Icon(icon, null, Modifier.size(if (isCore) 18.dp else 14.dp), tint = accent)
        Column(Modifier.padding(start = 6.dp)) {
            Text(pid, color = Connect.muted, fontSize = 10.sp)
            // A dash replaces the value when the device is disconnected or the value is null, NaN
            // or infinite.
            Text(if (connected && value != null && value.isFinite()) fmt(value.toDouble()) else "—", color = Connect.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Writes the flag through the view model, then shows the bit as the BIN now holds it. */
internal fun tuningFlagSwitchHandler(
    viewModel: MainViewModel,
    flag: XdfFlag,
    binManagerState: State<BinManager?>,
    enabledState: MutableState<Boolean>,
): (Boolean) -> Unit = { checked ->
    viewModel.setFlag(flag, checked)
    binManagerState.value?.let { enabledState.value = it.readFlag(flag) }
}
