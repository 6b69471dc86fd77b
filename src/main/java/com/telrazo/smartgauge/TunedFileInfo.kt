/*
 * Returns a content URI's byte size paired with its display name, with size first in the pair.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal fun readTunedPair(uri: Uri, context: Context): Pair<Int, String> {
    // If the query fails or finds no row, the name falls back to the last path segment, then to an
    // empty string.
    val name = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: ""
    // The size comes from reading the whole stream into memory, and error() throws when the stream
    // cannot be opened.
    val size = context.contentResolver.openInputStream(uri)?.use { it.readBytes().size }
        ?: error("อ่านไฟล์ไม่ได้")
    return size to name
}
