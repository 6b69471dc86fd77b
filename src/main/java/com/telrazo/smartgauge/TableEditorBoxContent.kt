/*
 * Renders the table editor's content as a function object that the caller hands to a
 * BoxWithConstraints. It reads the available width to choose a wide or narrow layout, then draws a
 * fixed-height toolbar above the grid and the edit panel. Almost all state comes in as
 * caller-owned MutableState holders, so every toolbar toggle writes straight back into the
 * caller's state and causes a recomposition. The grid is drawn by the caller-supplied gridArea,
 * while the panel is built here by passing the editing state on to TableEditorPanel. Changes to
 * fit-whole or to the layout width restart an effect that calls autoHideTableEditorPanel.
 */
package com.telrazo.smartgauge

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect

// Body of the table editor's BoxWithConstraints: toolbar row, grid area and edit panel.
internal class TableEditorBoxContent(
    private val fitWhole: MutableState<Boolean>,
    private val table: XdfTable,
    private val showPanel: MutableState<Boolean>,
    private val integerTable: Boolean,
    private val yTitle: String,
    private val yAxisValues: DoubleArray,
    private val xTitle: String,
    private val xAxisValues: DoubleArray,
    private val stepLabel: String,
    private val selectedCells: MutableState<Set<Pair<Int, Int>>>,
    private val values: Array<DoubleArray>,
    private val binManager: BinManager,
    private val onValueChange: (Int, Int, Double) -> Unit,
    private val undoStack: MutableState<List<ByteArray>>,
    private val context: Context,
    private val tableVersion: MutableIntState,
    private val step: Double,
    private val focusCell: MutableState<Pair<Int, Int>?>,
    private val viewModel: MainViewModel,
    private val clipboard: MutableState<TuneClipboard?>,
    private val pastePreview: MutableState<Map<Pair<Int, Int>, Double>?>,
    private val entryText: MutableState<String>,
    private val entryOpen: MutableState<Boolean>,
    private val toolsVisible: MutableState<Boolean>,
    private val panMode: MutableState<Boolean>,
    private val onChooseTable: () -> Unit,
    private val liveTuneEnabled: MutableState<Boolean>,
    private val zoneColorsVisible: MutableState<Boolean>,
    private val fullscreen: Boolean,
    private val onFullscreen: () -> Unit,
    private val surface3D: MutableState<Boolean>,
    private val editorMenu: MutableState<Boolean>,
    private val zoom: MutableFloatState,
    private val onSave: () -> Unit,
    private val onFlash: () -> Unit,
    private val connected: Boolean,
    private val pcZonesVisible: MutableState<Boolean>,
    private val rangeVisible: MutableState<Boolean>,
    private val gridArea: @Composable Modifier.() -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    // The class implements a composable function of the BoxWithConstraintsScope, so the
    // BoxWithConstraints content hands its scope to an instance. Only maxWidth is read
    // from constraintsScope, and everything below is rebuilt from current state values on each
    // recomposition.
    @Composable
    override fun invoke(constraintsScope: BoxWithConstraintsScope) {
                    // At a maxWidth of 720dp the grid and panel sit side by side and the panel
                    // toggle chip appears; at 390dp they stack vertically and the panel is always
                    // shown.
                    val wide = constraintsScope.maxWidth >= 600.dp
                    // The value is read outside the effect so that it acts as an effect key: a
                    // change cancels the running effect and launches a new one.
                    val fitWholeKey = fitWhole.value
                    // Re-run the auto fit when "fit whole" is toggled or the layout switches
                    // between wide and narrow.
                    LaunchedEffect(fitWholeKey, wide) {
                        // The fitWhole and showPanel holders are passed as holders rather than
                        // their values, so the function reads whatever they hold when it runs.
                        autoHideTableEditorPanel(wide, table, fitWhole, showPanel)
                    }
                    // The panel is defined once as a lambda with a Modifier receiver so that both
                    // layouts share one long argument list. Only the modifier and sheetStyle
                    // differ: the wide layout passes a fixed 240dp width with false, and the
                    // narrow layout passes full width with true.
                    val panelContent: @Composable Modifier.(Boolean) -> Unit = { sheetStyle -> TableEditorPanel(
                        modifier = this,
                        sheetStyle = sheetStyle,
                        integerTable = integerTable,
                        yTitle = yTitle,
                        yAxisValues = yAxisValues,
                        xTitle = xTitle,
                        xAxisValues = xAxisValues,
                        stepLabel = stepLabel,
                        selectedCells = selectedCells,
                        values = values,
                        binManager = binManager,
                        onValueChange = onValueChange,
                        undoStack = undoStack,
                        context = context,
                        tableVersion = tableVersion,
                        step = step,
                        focusCell = focusCell,
                        table = table,
                        viewModel = viewModel,
                        clipboard = clipboard,
                        pastePreview = pastePreview,
                        entryText = entryText,
                        entryOpen = entryOpen,
                        toolsVisible = toolsVisible,
                    ) }
                    // The toolbar comes first, and the content below it takes all remaining height
                    // through weight(1f).
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The toolbar is fixed at 46dp. The pan/select chip on the left and the
                        // overflow menu on the right sit outside the scrolling row, so they stay
                        // visible however many chips there are.
                        Row(
                            Modifier.fillMaxWidth().height(46.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both the label and the selected highlight come from panMode, and a
                            // tap flips it.
                            ToolChip(
                                text = if (panMode.value) "✋ เลื่อน" else "▦ เลือก",
                                selected = (panMode.value)
                            ) { panMode.value = !panMode.value }
                            Spacer(Modifier.width(6.dp))
                            // With weight(1f) this row gets only the width left between the fixed
                            // chip and the menu button. Chips that don't fit scroll instead of
                            // being squeezed, and rememberScrollState keeps the scroll offset
                            // across recompositions.
                            Row(
                                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Surface(
                                    onClick = onChooseTable,
                                    shape = RoundedCornerShape(12.dp),
                                    color = Connect.panel,
                                    border = BorderStroke(1.dp, Connect.strokeSoft),
                                ) {
                                    // The label falls back from categoryMem to categoryName to a
                                    // fixed placeholder when each is blank, then appends a dot and
                                    // shortTableLabel(title). For example, a blank categoryMem and
                                    // a categoryName of "Fuel" give "Fuel · " followed by the
                                    // short title. The 220dp cap with ellipsis keeps a long name
                                    // from crowding out the other chips.
                                    Text(
                                        "${table.categoryMem.ifBlank { table.categoryName.ifBlank { "ตาราง" } }} · ${shortTableLabel(table.title)}",
                                        color = Connect.soft,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp).widthIn(max = 220.dp),
                                    )
                                }
                                // A count is appended only when the stack is non-empty, so three
                                // saved snapshots give the label plus " (3)". The third argument
                                // is true only when there is something to undo. A tap hands
                                // binManager, the stack and tableVersion to tableEditorUndo.
                                ToolChip(
                                    "ย้อนกลับ" + if (undoStack.value.isNotEmpty()) " (${undoStack.value.size})" else "",
                                    false,
                                    undoStack.value.isNotEmpty(),
                                    true,
                                ) { tableEditorUndo(binManager, undoStack, tableVersion) }
                                // This is a two-option segmented switch built by hand. Each pair
                                // holds the surface3D value that option stands for and its label.
                                Row(
                                    Modifier.clip(RoundedCornerShape(12.dp))
                                        .background(Connect.panel)
                                        .border(1.dp, Connect.strokeSoft, RoundedCornerShape(12.dp))
                                        .padding(2.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    listOf(false to "ตาราง 2D", true to "กราฟ 3D").forEach { (three, label) ->
                                        val selected = surface3D.value == three
                                        // Clipping comes before background and clickable so that
                                        // the highlight and the ripple follow the rounded shape.
                                        // Padding comes after clickable, so the padded area is
                                        // tappable too. A tap sets the value rather than toggling
                                        // it, so tapping the already selected option changes
                                        // nothing.
                                        Box(
                                            Modifier.clip(RoundedCornerShape(10.dp))
                                                .background(if (selected) Connect.cyan else Color.Transparent)
                                                .clickable { surface3D.value = three }
                                                .padding(horizontal = 10.dp, vertical = 5.dp),
                                            contentAlignment = Alignment.TopStart,
                                        ) { Text(label, color = if (selected) Color(0xFF041019) else Connect.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                                    }
                                }
                                // Flipping fitWhole here changes fitWholeKey on the next
                                // composition, which restarts the auto-fit effect above.
                                ToolChip(
                                    text = if (fitWhole.value) "● พอดีจอ" else "พอดีจอ",
                                    selected = fitWhole.value,
                                ) { fitWhole.value = !fitWhole.value }
                                // This chip appears only in the wide layout, because the narrow
                                // layout always shows the panel. The chip is highlighted while the
                                // panel is hidden.
                                if (wide) {
                                    ToolChip(
                                        text = if (showPanel.value) "ซ่อนแผง ▸" else "◂ แสดงแผง",
                                        selected = !showPanel.value
                                    ) { showPanel.value = !showPanel.value }
                                }
                                ToolChip(
                                    text = if (liveTuneEnabled.value) "● ตามรอบสด" else "ตามรอบสด",
                                    selected = liveTuneEnabled.value
                                ) { liveTuneEnabled.value = !liveTuneEnabled.value }
                                ToolChip(
                                    text = if (zoneColorsVisible.value) "● สีโซน" else "สีโซน",
                                    selected = zoneColorsVisible.value
                                ) { zoneColorsVisible.value = !zoneColorsVisible.value }
                                // fullscreen is a plain Boolean, not a state holder, so the label
                                // changes only after the caller recomposes this with a new value.
                                ToolChip(if (fullscreen) "ออกเต็มจอ" else "เต็มจอ") { onFullscreen() }
                            }
                            // Overflow menu with the table actions.
                            Box(Modifier) {
                                // The button only opens the menu; tapping outside the menu calls
                                // the DropdownMenu dismiss lambda, which closes it.
                                IconButton(onClick = { editorMenu.value = true }) {
                                    Text("⋮", color = Connect.muted, fontSize = 20.sp)
                                }
                                DropdownMenu(
                                    editorMenu.value,
                                    { editorMenu.value = false },
                                ) {
                                    // The menu items are built by tableEditorMenuHost. It is given
                                    // the same holders the rest of the editor uses, so its actions
                                    // work on the current selection, clipboard, paste preview,
                                    // zoom and visibility flags.
                                    tableEditorMenuHost(table, selectedCells, viewModel, values, context, clipboard, pastePreview, fitWhole, zoom, onSave, onFlash, connected, editorMenu, toolsVisible, pcZonesVisible, rangeVisible)
                                }
                            }
                        }

                        if (wide) {
                            // Wide layout: the grid column takes all width not used by the panel
                            // and the 10dp gap.
                            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                // fillMaxHeight so the grid area is bounded by the Row's height
                                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    // weight(1f) inside the full-height column gives the grid the
                                    // row's whole height.
                                    gridArea(Modifier.weight(1f))
                                }
                                // When the panel is hidden, the grid column's weight lets it
                                // expand into the freed 240dp.
                                if (showPanel.value) {
                                    panelContent(Modifier.width(240.dp).fillMaxHeight(), false)
                                }
                            }
                        } else {
                            // Narrow layout: the panel keeps its natural height below the grid,
                            // and the weighted grid shrinks to whatever height is left.
                            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                gridArea(Modifier.weight(1f))
                                // Passing true makes the panel use its sheet style in the stacked
                                // layout.
                                panelContent(Modifier.fillMaxWidth(), true)
                            }
                        }
                    }
    }
}
