/*
 * Loads a BIN file into the view model, storing its manager, a baseline copy, a display label and
 * a model code read from fixed offsets; any exception becomes a toast.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Reads .bin file bytes and updates the BIN/XDF view model. */
internal suspend fun loadBinContents(context: Context, uri: Uri, model: MainViewModel) {
    try {
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val data = inputStream.readBytes()
            val manager = BinManager(data)
            model.binBaseline = data.copyOf()
            model._binManager.value = manager
            // A failed query, null cursor or empty result falls back to the URI's last path
            // segment, or an empty string when that is null.
            val fileLabel = runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)
                    } else {
                        null
                    }
                }
            }.getOrNull() ?: uri.lastPathSegment.orEmpty()
            model._activeFileLabel.value = fileLabel

            // Auto-detect Model Code: 8 bytes ending at index 30216 inclusive, printable ASCII only.
            if (data.size > 30216) {
                val start = 30209
                // The end index is exclusive, so this takes indexes 30209 through 30216 (8 bytes);
                // a file that is too short keeps the previous model code.
                val codeBytes = data.copyOfRange(start, 30217)
                model._modelCode.value = codeBytes
                    .filter { it >= 0x20 && it < 0x7F }
                    .map { it.toInt().toChar() }
                    .joinToString("")
                    .trim()
            }
        }
    } catch (e: Exception) {
        // emit suspends until the toast event is accepted.
        model._toastEvent.emit("Error loading BIN: ${e.message}")
    }
}
