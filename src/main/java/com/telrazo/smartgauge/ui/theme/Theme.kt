/*
 * Wraps content in a Material 3 dark theme whose colour roles all come from the Connect palette.
 */
package com.telrazo.smartgauge.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed keep the darkColorScheme defaults; ink sits on the cyan primary and white on
 * the blue secondary.
 */
private val DarkColors = darkColorScheme(
    primary = Connect.cyan,
    onPrimary = Connect.ink,
    secondary = Connect.blue,
    onSecondary = Connect.white,
    tertiary = Connect.violet,
    background = Connect.bg,
    onBackground = Connect.text,
    surface = Connect.panel,
    onSurface = Connect.text,
    surfaceVariant = Connect.panelHi,
    onSurfaceVariant = Connect.textLo,
    outline = Connect.stroke,
    error = Connect.red,
)

@Composable
fun AndroidbtappTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
