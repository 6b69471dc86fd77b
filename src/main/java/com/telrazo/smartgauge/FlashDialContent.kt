/*
 * Reads the two State values and passes them with the fixed flags to FlashDial, so the dial
 * redraws whenever either value changes.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun FlashDialContent(
    accent: Long,
    done: Boolean,
    failed: Boolean,
    dialSize: Float,
    shown: State<Float>,
    glow: State<Float>,
) {
    // Reading each State here ties recomposition to it. The glow value feeds FlashDial's glow.
    FlashDial(
        progress = shown.value,
        accentColor = accent,
        done = done,
        failed = failed,
        size = dialSize,
        glow = glow.value
    )
}
