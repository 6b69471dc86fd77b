/*
 * Shows a dialog for searching an offline table of diagnostic trouble codes and their meanings.
 * Each keystroke updates the query state, which recomposes the dialog, refilters the shared
 * meanings map and redraws the count and the list. Closing is left to the caller through onClose.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DtcMeaningDialog(onClose: () -> Unit) {
    // remember keeps the typed text across recompositions; it starts empty again when the dialog
    // leaves composition.
    var query by remember { mutableStateOf("") }

    // A blank query keeps every entry. Otherwise an entry matches when its code contains the
    // trimmed query, when its code equals the normalized query, or when its meaning contains the
    // trimmed query. For example, " P01" becomes "P01", which matches code "P0171". Both contains
    // checks are case-sensitive.
    val results = HondaDtcDescriptions.meanings.entries.filter { entry ->
        if (query.isBlank()) true
        else entry.key.contains(query.trim()) ||
                entry.key == HondaDtcDescriptions.normalize(query) ||
                entry.value.contains(query.trim())
    }

    // Dismissing the dialog and pressing its button both call onClose, so the caller must stop
    // showing the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("ปิด") } },
        title = { Text("📖 ความหมาย DTC Honda (Offline)") },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("พิมพ์รหัส หรือ คำค้น เช่น P0171 / rich / prt") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The count is results.size, so the empty-result message is not counted.
                Text(
                    "พบ ${results.size} รหัส • รายการจากตัว PC",
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // The list is capped at 350dp, so long results scroll inside it instead of
                // stretching the dialog.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 350.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Map keys are unique, so these lazy keys never collide. Each row keeps its
                    // identity as the filter changes.
                    items(results, key = { it.key }) { entry ->
                        val (code, desc) = entry
                        Column(modifier = Modifier.padding(vertical = 6.dp)) {
                            Text(code, style = MaterialTheme.typography.titleMedium)
                            Text(desc)
                        }
                    }
                    // When nothing matches, a single message row is shown so the list is not left
                    // blank.
                    if (results.isEmpty()) {
                        item { Text("ไม่พบรหัสนี้ในฐาน Honda PC", modifier = Modifier.padding(8.dp)) }
                    }
                }
            }
        }
    )
}
