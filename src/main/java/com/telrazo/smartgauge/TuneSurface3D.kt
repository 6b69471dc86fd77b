/*
 * Draws a numeric grid as a 3D surface on a Compose Canvas that the user can rotate and zoom, and
 * passes taps on grid points to the caller. Yaw, tilt and zoom live in remembered state that drag
 * and pinch gestures change. Each redraw projects every grid point through world and project. It
 * then paints the cells from back to front, colored by their mean value, and adds selection
 * markers and axis labels. The projected screen positions are saved in a shared list while
 * drawing, so the tap handler, which runs later, can find the point nearest the finger.
 */
package com.telrazo.smartgauge

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun TuneSurface3D(
    values: Array<DoubleArray>,
    rows: DoubleArray,
    cols: DoubleArray,
    xLabel: String,
    yLabel: String,
    selection: Set<Pair<Int, Int>>,
    select: (Pair<Int, Int>) -> Unit
) {
    // The reset button restores these same starting values. Tilt acts only through sin(tilt),
    // which shrinks the ground depth.
    var yaw by remember { mutableFloatStateOf(-0.65f) }
    var tilt by remember { mutableFloatStateOf(0.65f) }
    var zoom by remember { mutableFloatStateOf(1f) }
    // This list is rewritten on every draw and read by the tap detector. It is empty until the
    // first frame, so an earlier tap selects nothing.
    val projected = remember { mutableListOf<Pair<Pair<Int, Int>, Offset>>() }
    // Because pointerInput(Unit) never restarts its gesture loop, the tap handler reads select
    // through this state so it always calls the latest callback.
    val currentSelect by rememberUpdatedState(select)
    // Non-finite cells are dropped so they can't distort the Z range. If no finite values remain,
    // lo and hi are both 0.0 and every height is flattened to 0.
    val all = values.flatMap { it.toList() }.filter { it.isFinite() }
    val lo = all.minOrNull() ?: 0.0
    val hi = all.maxOrNull() ?: 0.0
    Column(Modifier.fillMaxSize().background(Color(0xFF071725))) {
        Row(Modifier.fillMaxWidth()) {
            Text(
                "กราฟ 3D • ลากหมุน / สองนิ้วซูม / แตะจุดเลือกช่อง",
                Modifier.weight(1f).padding(8.dp),
                color = Color(0xFFA9C8DD),
                fontSize = 11.sp
            )
            TextButton({ yaw = -0.65f; tilt = 0.65f; zoom = 1f }) { Text("↺") }
        }
        Canvas(
            Modifier.weight(1f).fillMaxWidth().semantics {
                contentDescription = "พื้นผิว 3D ${rows.size} แถว ${cols.size} คอลัมน์ ค่าต่ำสุด $lo ค่าสูงสุด $hi"
            }.pointerInput(Unit) {
                // A horizontal drag turns yaw without limit. A vertical drag moves tilt within
                // 0.18 to 1.3 radians. A pinch multiplies zoom, clamped to 0.5 to 2. The rotation
                // argument r is ignored.
                detectTransformGestures { _, pan, z, r ->
                    yaw += pan.x * 0.008f
                    tilt = (tilt - pan.y * 0.004f).coerceIn(0.18f, 1.3f)
                    zoom = (zoom * z).coerceIn(0.5f, 2.0f)
                }
            }.pointerInput(Unit) {
                // Select the nearest projected grid point within 55px of the tap
                detectTapGestures { point ->
                    projected.minByOrNull { (_, c) -> (c - point).getDistance() }
                        ?.takeIf { (_, c) -> (c - point).getDistance() < 55f }
                        ?.let { currentSelect(it.first) }
                }
            }
        ) {
            if (rows.isEmpty() || cols.isEmpty()) return@Canvas
            // The surface fits the smaller of 36% of the width and 55% of the height. For example,
            // a 1000×600 canvas at zoom 1 gives min(360, 330) = 330 px.
            val scale = minOf(size.width * 0.36f, size.height * 0.55f) * zoom
            // Maps an axis value to [-1, 1]; falls back to index spacing when all values are equal
            fun norm(value: Double, arr: DoubleArray, index: Int): Float {
                val min = arr.minOrNull() ?: 0.0
                val max = arr.maxOrNull() ?: 0.0
                // For example, cols [1000, 2000, 3000] maps 2000 to 0. If all values are equal, as
                // in [5, 5, 5], index 2 maps to 1 instead.
                return if (max > min) ((value - min) / (max - min) * 2 - 1).toFloat()
                else if (arr.size > 1) index * 2f / (arr.size - 1) - 1 else 0f
            }
            fun world(row: Int, col: Int): Triple<Float, Float, Float> {
                val x = norm(cols[col], cols, col)
                val y = norm(rows[row], rows, row)
                // Heights use the same lo..hi range as the colors, so finite cells get a z from 0
                // to 1.
                val z = if (hi > lo) ((values[row][col] - lo) / (hi - lo)).toFloat() else 0f
                return Triple(x, y, z)
            }
            // Rotates around the vertical axis by yaw, then foreshortens depth by tilt
            fun project(row: Int, col: Int): Offset {
                val (x, y, z) = world(row, col)
                val x1 = x * cos(yaw) - y * sin(yaw)
                val y1 = x * sin(yaw) + y * cos(yaw)
                // The origin sits at the horizontal center and at 67% of the height. Each unit of
                // z lifts a point by 0.9·scale, while ground depth is scaled by sin(tilt)·0.62.
                return Offset(size.width * 0.5f + x1 * scale, size.height * 0.67f + y1 * sin(tilt) * scale * 0.62f - z * scale * 0.9f)
            }
            val projectedList = mutableListOf<Pair<Pair<Int, Int>, Offset>>()
            // Points are stored in row-major order. With a single row or column, consecutive
            // entries are therefore neighbors, which the polyline below relies on.
            for (row in rows.indices) for (col in cols.indices) projectedList += (row to col) to project(row, col)
            projected.clear(); projected.addAll(projectedList)
            val quads = mutableListOf<Pair<Int, Int>>();
            // Each quad is named by its lowest row and column corner. A grid with one row or
            // column has no quads.
            for (row in 0 until rows.lastIndex) for (col in 0 until cols.lastIndex) quads += row to col
            // Paint quads in order of rotated depth so nearer ones are drawn over farther ones
            quads.sortedBy { (row, col) ->
                val (x, y, _) = world(row, col)
                // The sort key is the rotated depth of the anchor corner only, in ascending order.
                // A larger value lands lower on screen, so it is drawn later and on top.
                x * sin(yaw) + y * cos(yaw)
            }.forEach { (row, col) ->
                val avg = (values[row][col] + values[row + 1][col] + values[row][col + 1] + values[row + 1][col + 1]) / 4
                // For example, with lo 10, hi 20 and avg 17.5, t is 0.75, which falls halfway
                // through the second color blend.
                val t = if (hi > lo) ((avg - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f) else 0.5f
                val color = if (t < 0.5f) lerp(Color(0xFF13B98B), Color(0xFFE4C149), t * 2) else lerp(Color(0xFFE4C149), Color(0xFFEF536C), (t - 0.5f) * 2)
                val p = Path().apply {
                    val a = project(row, col); moveTo(a.x, a.y)
                    listOf(project(row, col + 1), project(row + 1, col + 1), project(row + 1, col)).forEach { lineTo(it.x, it.y) }
                    close()
                }
                drawPath(p, color)
                // The outline is drawn after the fill so cell edges stay visible.
                drawPath(p, Color(0xFF15394C), style = Stroke(width = 1f))
            }
            if (rows.size == 1 || cols.size == 1) {
                // Grids with no quads would draw nothing, so their points are joined as a polyline
                // instead.
                projectedList.zipWithNext().forEach { (a, b) -> drawLine(Color.Cyan, a.second, b.second, strokeWidth = 3f) }
            }
            // Selection markers are drawn last so the surface never covers them.
            projectedList.filter { it.first in selection }.forEach {
                drawCircle(Color.White, 6f, it.second); drawCircle(Color(0xFF03A9F4), 3f, it.second)
            }
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { color = android.graphics.Color.WHITE; textSize = 13.dp.toPx() }
            // The label position is clamped to leave 150 px on the right and to keep the text
            // baseline inside the canvas.
            fun label(s: String, p: Offset) = drawContext.canvas.nativeCanvas.drawText(s, p.x.coerceIn(5f, size.width - 150f), p.y.coerceIn(18f, size.height - 6f), textPaint)
            // The X label sits near the last-column corner of the first row. The Y label sits near
            // the first-column corner of the last row.
            label("X ${cols.first()} → ${cols.last()}", project(0, cols.lastIndex) + Offset(6f, 22f))
            label("Y ${rows.first()} → ${rows.last()}", project(rows.lastIndex, 0) + Offset(6f, 22f))
        }
        // The Z range is shown to three decimals. It reads 0.000 – 0.000 when there are no finite
        // values.
        Text("X: $xLabel • Y: $yLabel • Z: ค่าจูน ${"%.3f".format(lo)} – ${"%.3f".format(hi)}", Modifier.padding(6.dp), color = Color(0xFF9FBCD2), fontSize = 11.sp, maxLines = 1)
}
}
