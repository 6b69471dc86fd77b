/*
 * Adapts a Uri callback into a call to onCatalogUriPicked. It keeps the scope, the search, family
 * and status states, the model, the view model, the context, the completion callback and the
 * selection state, so each picked Uri arrives with all of them.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class VehicleCatalogUriLambda(
    private val `$scope`: CoroutineScope,
    private val `$search`: MutableState<String>,
    private val `$family`: MutableState<String>,
    private val `$status`: MutableState<String>,
    private val `$model`: CatalogModel,
    private val `$viewModel`: MainViewModel,
    private val `$context`: Context,
    private val `$onImported`: () -> Unit,
    private val `$selected`: MutableState<CatalogModel?>,
) : (Uri) -> Unit {
  override operator fun invoke(uri: Uri) {
    onCatalogUriPicked(`$scope`, `$search`, `$family`, `$status`, `$model`,
        `$viewModel`, `$context`, `$onImported`, `$selected`, uri)
  }
}
