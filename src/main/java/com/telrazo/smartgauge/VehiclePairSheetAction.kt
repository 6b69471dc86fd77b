/*
 * Keeps the pair-sheet values and, when invoked, passes them in a fixed order to
 * VehiclePairSheetContent.onPairConfirmed.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.MutableState

class VehiclePairSheetAction(
    private val file: CatalogFile,
    private val model: CatalogModel,
    private val selected: MutableState<CatalogModel?>,
    private val showSheet: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
  override operator fun invoke() {
    VehiclePairSheetContent.onPairConfirmed(file, model, selected, showSheet,
        message)
  }
}
