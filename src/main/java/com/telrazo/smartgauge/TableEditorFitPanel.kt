/*
 * Hides the panel when whole-table fit is on, the layout is wide and the table has more than 24
 * columns.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.MutableState

internal fun autoHideTableEditorPanel(
    wide: Boolean,
    table: XdfTable,
    fitWhole: MutableState<Boolean>,
    showPanel: MutableState<Boolean>,
) {
    if (tableEditorFitWhole(fitWhole) && wide && table.columns > 24) tableEditorSetShowPanel(showPanel, false)
}
