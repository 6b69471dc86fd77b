/*
 * Parses an XDF into the view model and reports its table and flag counts as a toast.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri

/** Parses .xdf definition files and updates the BIN/XDF view model. */
internal suspend fun loadXdfContents(context: Context, uri: Uri, model: MainViewModel) {
    try {
        // A null stream skips the block silently, so the model and toasts stay unchanged.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val parsed = XdfParser().parse(inputStream)
            model._xdfFile.value = parsed
            model._toastEvent.emit("XDF: ${parsed.tables.size} ตาราง, ${parsed.flags.size} flags")
        }
    } catch (e: Exception) {
        model._toastEvent.emit("Error loading XDF: ${e.javaClass.simpleName}: ${e.message}")
    }
}
