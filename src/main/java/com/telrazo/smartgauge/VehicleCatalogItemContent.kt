/*
 * Renders the catalog row at index, and a tap on the card stores that row's model in the shared
 * selected state.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.VehicleCatalogItemContent(
  index: Int,
  items: List<CatalogModel>,
  selected: MutableState<CatalogModel?>,
) {
  val model = items[index]
  VehicleModelCard(model) { selected.value = model }
}
