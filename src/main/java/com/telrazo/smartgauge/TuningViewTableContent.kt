/*
 * Renders a searchable table picker: a header with a close button, a query field, and a scrolling
 * list of the loaded file's tables narrowed by that query. The caller owns the picker's visibility
 * and the query as state objects, so typing writes straight into tableQuery and the list
 * recomposes from it. Tapping a card hands the table to the view model and then closes the picker,
 * just as the header button does.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Expects xdfFile to hold a loaded file whenever the picker is shown, because the list reads its
 * tables through a non-null assertion.
 */
@Composable
fun TuningViewTableContent(
    xdfFile: State<XdfFile?>,
    viewModel: MainViewModel,
    selectedTable: State<XdfTable?>,
    showTablePicker: MutableState<Boolean>,
    tableQuery: MutableState<String>,
) {
    Column(Modifier.padding(12.dp)) {
        // The weight on the title makes it take all the width the close button leaves, which
        // pushes the button to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("เลือกตาราง", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { showTablePicker.value = false }) {
                Text("ปิด")
            }
        }
        // Every keystroke replaces the shared query, and the list below is filtered again on the
        // next recomposition.
        OutlinedTextField(
            value = tableQuery.value,
            onValueChange = { tableQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("ค้นหาตาราง") },
            singleLine = true,
        )
        // The weight gives the list the height left under the field, so it scrolls instead of
        // growing past the column.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Match the query against the table title or its tune group, case-insensitively
            val tables = xdfFile.value!!.tables.filter { table ->
                table.title.contains(tableQuery.value, ignoreCase = true) ||
                    tuneTableGroup(table).contains(tableQuery.value, ignoreCase = true)
            }
            // An empty query shows every table, because contains("") is always true; with
            // ignoreCase, the query "fuel" also matches a title "Fuel Map".
            items(tables) { table ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable {
                            // The selection is handed on before the picker closes, so the chosen
                            // table is already set when the picker leaves the composition.
                            viewModel.selectTable(table)
                            showTablePicker.value = false
                        },
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF101827))
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(
                            table.title,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Shows the table group followed by rows by columns, so a table with 16
                        // rows and 12 columns reads "16x12".
                        Text(
                            "${tuneTableGroup(table)} ${table.rows}x${table.columns}",
                            color = Color.LightGray,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
