/*
 * Turns an ECU ID into catalog bin/XDF pairs. Malformed, all-zero, all-F or recovery IDs give
 * none. Bins named after the ID win; otherwise every bin of the models matching the looked-up code
 * is used. Each bin gets its preferred XDF, or else all note-free ones.
 */
package com.telrazo.smartgauge

fun catalogPairsForEcu(
    rawId: String,
    models: List<CatalogModel>
): List<CatalogPair> {
    // For example, "01 ab cd ef 23" becomes "01ABCDEF23".
    val compact = rawId.replace(" ", "").uppercase()
    val match = Regex("[0-9A-F]{10}").matches(compact)
    if (!match || compact == "0000000000" || compact == "FFFFFFFFFF") return emptyList()
    // Gives five bytes for isRecoveryId; toByte wraps values over 0x7F to negative.
    val bytes = compact.chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
    if (EcmIdLookup.isRecoveryId(bytes)) return emptyList()

    val exactCode = EcmIdLookup.lookupExactModel(compact)?.substringBefore(' ')
    // The lookarounds stop the ID from matching inside a longer hex run in a file name.
    val numericId = Regex("(?i)(?<![0-9A-F])$compact(?![0-9A-F])")
    val exactIdFiles = models.flatMap { model ->
        model.bins
            .filter { file ->
                numericId.containsMatchIn(file.name.substringBeforeLast('.'))
            }
            .map { model to it }
    }
    // Without a bin named after the ID, fall back to all bins of models with the looked-up ECU code.
    val selectedFiles = exactIdFiles.ifEmpty {
        models
            .filter { model ->
                exactCode != null && model.ecuCode.equals(exactCode, ignoreCase = true)
            }
            .flatMap { model -> model.bins.map { model to it } }
    }
    // Pairs with the same bin and XDF hashes are dropped, and the first one is kept.
    return selectedFiles
        .flatMap { (model, bin) ->
            val xdfs = preferredXdf(model, bin)?.let(::listOf)
                ?: model.xdfs.filter { it.compatibilityNote.isBlank() }
            xdfs.map { xdf -> CatalogPair(model, bin, xdf) }
        }
        .distinctBy { "${it.bin.sha256}:${it.xdf.sha256}" }
}
