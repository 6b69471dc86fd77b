/*
 * Fills a row-scoped button. While opening is true it shows a small spinner, and otherwise a bold
 * label, a 12dp gap and a forward arrow. Because opening.value is read during composition, the
 * content recomposes whenever the flag changes. Only one branch shows at a time, so the label and
 * arrow vanish while work is in progress.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.VehiclePairButtonContent(
    opening: MutableState<Boolean>,
) {
    if (opening.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = CatalogBg,
            strokeWidth = 2.dp,
        )
    } else {
        Text("เปิดคู่ไฟล์เพื่อจูน", fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        Icon(
            Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
        )
    }
}
