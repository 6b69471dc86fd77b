/*
 * Reads a BIN and an XDF from their URIs and returns them as a pair, with the XDF definition
 * adjusted for the BIN size and base address.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.net.Uri

/** Opens a catalog BIN/XDF pair and applies the ECU base-address transform. */
internal suspend fun prepareCatalogPair(
    context: Context,
    binUri: Uri,
    xdfUri: Uri,
    baseAddress: Int,
): Pair<BinManager, XdfFile> {
    val data = context.contentResolver.openInputStream(binUri)?.use { it.readBytes() }
        ?: error("อ่าน BIN ไม่ได้")
    // An empty BIN fails here, before the XDF stream is opened.
    require(data.isNotEmpty()) { "BIN ไม่มีข้อมูล" }

    val parsed = context.contentResolver.openInputStream(xdfUri)?.use { stream ->
        XdfParser().parse(stream)
    } ?: error("อ่าน XDF ไม่ได้")

    return BinManager(data) to prepareCatalogDefinition(parsed, data.size, baseAddress)
}
