package com.telrazo.smartgauge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Clear-search icon
internal val CatalogClearSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "ล้างคำค้น"
    )
}
