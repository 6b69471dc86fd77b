/*
 * Lays out every premium profile as a two-column grid of selectable buttons, numbered in list
 * order. Tapping a button writes its key into the shared profileKey, and the button whose key
 * matches that value is shown as selected.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.QuickTuneProfileGrid(
    profileKey: MutableState<String>
) {
    Text("ตัวเลือกเพิ่มเติม • ครบทั้ง ${premiumProfiles.size} รูปแบบ", fontWeight = FontWeight.Bold)
    // chunked(2) yields pairs plus a final single-item row when the count is odd, so five profiles
    // give rows of 2, 2 and 1.
    premiumProfiles.chunked(2).forEachIndexed { rowIndex, row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEachIndexed { index, profile ->
                val number = rowIndex * 2 + index + 1
                ProfileButton(
                    title = "%02d  %s".format(number, profile.title),
                    sub = profile.detail,
                    accent = profile.color,
                    selected = profile.key == profileKey.value,
                    modifier = Modifier.weight(1f)
                ) { profileKey.value = profile.key }
            }
            // Keeps a lone last button at half width
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
