package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// "Show all models" button label
internal val CatalogShowAllLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "แสดงทุกรุ่น",
        color = CatalogAccent
    )
}
