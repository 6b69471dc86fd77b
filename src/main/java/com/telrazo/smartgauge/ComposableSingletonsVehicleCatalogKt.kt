/*
 * Collects five composable lambdas under fixed names in one object that holds no state of its own.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the vehicle catalog screen.
object ComposableSingletonsVehicleCatalogKt {

    internal val lambda_1: @Composable () -> Unit = ComposableSingletonsVehicleCatalogKt1
    internal val lambda_2: @Composable () -> Unit = ComposableSingletonsVehicleCatalogKt2
    internal val lambda_3: @Composable () -> Unit = ComposableSingletonsVehicleCatalogKt3
    /**
     * These last two take a RowScope receiver, so they can only be passed to Row-based content
     * slots such as a button's.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = ComposableSingletonsVehicleCatalogKt4
    internal val lambda_5: @Composable RowScope.() -> Unit = ComposableSingletonsVehicleCatalogKt5
}
