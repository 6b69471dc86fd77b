package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// lambda-4: "show all models" button label
internal val ComposableSingletonsVehicleCatalogKt4: @Composable RowScope.() -> Unit = {
    Text(
        text = "แสดงทุกรุ่น",
        color = CatalogAccent
    )
}
