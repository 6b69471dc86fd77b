package com.telrazo.smartgauge

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// lambda-1: search field placeholder
internal val ComposableSingletonsVehicleCatalogKt1: @Composable () -> Unit = {
    Text("ค้นหา")
}
