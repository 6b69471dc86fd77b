/*
 * Installs a prepared BIN/XDF pair into the view model, resetting the baseline copy and clearing
 * the selected table and model code.
 */
package com.telrazo.smartgauge

/** Commits a prepared BIN/XDF pair only if the request is still current. */
internal suspend fun commitCatalogPair(
    canCommit: (() -> Boolean)?,
    model: MainViewModel,
    prepared: Pair<BinManager, XdfFile>,
    fileLabel: String,
): Boolean {
    // A null canCommit always commits, and a false result leaves the model untouched.
    if (canCommit != null && !canCommit()) return false
    model.binBaseline = prepared.first.binData.copyOf()
    model._selectedTable.value = null
    model._binManager.value = prepared.first
    model._xdfFile.value = prepared.second
    model._modelCode.value = ""
    model._activeFileLabel.value = fileLabel
    return true
}
