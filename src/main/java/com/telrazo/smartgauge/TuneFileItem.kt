/*
 * Renders one entry of a file list as a full-width outlined button labelled by FileLabel; clicking
 * it stores that file in pending, and the button is disabled while busy is true.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File

@Composable
fun LazyItemScope.TuneFileItem(
    index: Int,
    items: List<File>,
    busy: MutableState<Boolean>,
    pending: MutableState<File?>
) {
    val file = items[index]
    OutlinedButton(onClick = { pending.value = file }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { FileLabel(file) }
}
