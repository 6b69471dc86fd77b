package com.telrazo.smartgauge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// lambda-2: search field icon
internal val ComposableSingletonsVehicleCatalogKt2: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, contentDescription = null)
}
