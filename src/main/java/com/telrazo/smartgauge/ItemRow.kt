/*
 * Renders one row of a lazy list of firmware file names, taking the name at the given index.
 * Tapping the row calls onSelectFirmware with that name through a FirmwareSelectAction.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// One firmware file entry: clickable name followed by a faint divider.
@Composable
fun LazyItemScope.ItemRow(
    items: List<String>,
    index: Int,
    onSelectFirmware: (String) -> Unit,
    uiScale: Float,
) {
    // An index outside the list throws here, before anything is drawn.
    val fileName = items[index]
    // Keyed on both the callback and the name, so the same action object is kept across
    // recompositions and rebuilt only when either one changes.
    val onClick = remember(onSelectFirmware, fileName) {
        FirmwareSelectAction(onSelectFirmware, fileName)
    }
    // Padding comes after clickable and scales with uiScale, so the whole padded area is the touch
    // target; at a uiScale of 1.5 it is 18dp on every side.
    Text(
        fileName,
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding((12 * uiScale).dp)
    )
    HorizontalDivider(
        color = Color.White.copy(alpha = 0.05f)
    )
}
