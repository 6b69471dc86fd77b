/*
 * Adapts a Uri callback into a call to onCatalogUriPicked. It keeps the scope, the search, family
 * and status states, the model, the view model, the context, the completion callback and the
 * selection state, so each picked Uri arrives with all of them.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VehicleCatalogUriPickedAction(
    private val scope: CoroutineScope,
    private val search: MutableState<String>,
    private val family: MutableState<String>,
    private val status: MutableState<String>,
    private val model: CatalogModel,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val onImported: () -> Unit,
    private val selected: MutableState<CatalogModel?>,
) : (Uri) -> Unit {
  override operator fun invoke(uri: Uri) {
    onCatalogUriPicked(scope, search, family, status, model,
        viewModel, context, onImported, selected, uri)
  }
}

/**
 * Opens a tuned BIN picked on the device against the model's preferred XDF (loadTunedPicker); a
 * failure goes to status, and success clears the filters and the selection before onImported.
 */
internal fun onCatalogUriPicked(
    scope: CoroutineScope, search: MutableState<String>, family: MutableState<String>, status: MutableState<String>,
    model: CatalogModel, viewModel: MainViewModel, context: Context, onImported: () -> Unit,
    selected: MutableState<CatalogModel?>, uri: Uri,
) {
    val xdf = preferredXdf(model, model.bins.firstOrNull()) ?: return run { status.value = "รุ่นนี้ยังไม่มี XDF ที่ใช้ได้" }
    val error = mutableStateOf<String?>(null)
    scope.launch {
        loadTunedPicker(model, viewModel, context, uri, xdf, { search.value = ""; family.value = "ทั้งหมด"; selected.value = null; onImported() },
            mutableStateOf(model.bins.firstOrNull()), error, mutableStateOf(true))
        status.value = error.value.orEmpty()
    }
}
