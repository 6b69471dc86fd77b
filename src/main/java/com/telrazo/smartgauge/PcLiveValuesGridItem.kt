/*
 * Renders one tile of a live-values grid. The grid index picks a parameter id, its position in the
 * display order sets the accent colour and core status, and the id itself picks an icon. Drawing
 * the reading is handed to PcLiveValuesCardContent together with the connection flag.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

class PcLiveValuesGridItem(
    private val items: List<String>,
    private val order: List<String>,
    private val params: Map<String, Float>,
    private val connected: Boolean,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val pid = items[index]
        // Position in order, not in items, drives colour and core status, so a tile's look stays
        // tied to the id even when items is ordered differently; an id missing from order comes
        // after it.
        val position = order.indexOf(pid).takeIf { it >= 0 } ?: (order.size + index)
        // Colours repeat every five positions, e.g. position 7 uses entry 7 % 5 = 2.
        val accent = Color(pcZoneColors[position % 5])
        // Null when params holds no reading for this id; it is passed on unchanged.
        val value = params[pid]
        // The first four entries of the order are the core values
        val isCore = position < 4

        // Several ids share an icon, and any id not listed falls back to Speed.
        val icon: ImageVector = when (pid) {
            "MAP" -> Icons.Default.Air
            "ECT" -> Icons.Default.Thermostat
            "INJ" -> Icons.Default.WaterDrop
            "IGN" -> Icons.Default.Bolt
            "O2V" -> Icons.Default.WaterDrop
            "TPS" -> Icons.Default.Tune
            "BAT" -> Icons.Default.BatteryFull
            "AFR" -> Icons.Default.Air
            "LTF" -> Icons.Default.Tune
            "STF" -> Icons.Default.Tune
            "TRIM" -> Icons.Default.Tune
            else -> Icons.Default.Speed
        }

        // The border uses the accent at 40% alpha on a fixed dark fill.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFF082235),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, accent.copy(alpha = 0.4f)),
            content = {
                PcLiveValuesCardContent(accent, connected, icon, pid, value, isCore)
            }
        )
    }
}
