package com.telrazo.smartgauge

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Search field placeholder
internal val CatalogSearchPlaceholder: @Composable () -> Unit = {
    Text("ค้นหา")
}
