/*
 * Composable list row for an empty result: a search icon, a white message line and a text button
 * that clears the filters. The button writes straight into the search and family states that the
 * caller passes in, so anything reading those states recomposes after the reset.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.VehicleCatalogEmptyItem(
  search: MutableState<String>,
  family: MutableState<String>,
) {
  Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(40.dp), tint = CatalogMuted)
    Text("ไม่พบรุ่นที่ค้นหา", modifier = Modifier.padding(top = 12.dp), color = Color.White)
    // Both states change in the same click handler: search becomes empty and family is set to its
    // fixed label.
    TextButton(onClick = { search.value = ""; family.value = "ทั้งหมด" }) { Text("ล้างตัวกรอง") }
  }
}
