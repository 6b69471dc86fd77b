/*
 * Collects five composable lambdas under fixed names in one object that holds no state of its own.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the vehicle catalog screen.
object VehicleCatalogSlots {

    internal val searchPlaceholder: @Composable () -> Unit = CatalogSearchPlaceholder
    internal val searchIcon: @Composable () -> Unit = CatalogSearchIcon
    internal val clearSearchIcon: @Composable () -> Unit = CatalogClearSearchIcon
    /**
     * These last two take a RowScope receiver, so they can only be passed to Row-based content
     * slots such as a button's.
     */
    internal val showAllLabel: @Composable RowScope.() -> Unit = CatalogShowAllLabel
    internal val openTunedButtonContent: @Composable RowScope.() -> Unit = CatalogOpenTunedButtonContent
}
