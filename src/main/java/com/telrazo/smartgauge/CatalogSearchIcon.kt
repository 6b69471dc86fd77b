package com.telrazo.smartgauge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Search field icon
internal val CatalogSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, contentDescription = null)
}
