/*
 * Describes one catalog file, which CatalogModel filters by kind and compatibilityNote.
 */
package com.telrazo.smartgauge

data class CatalogFile(
    val name: String,
    val kind: String,
    val size: Long,
    val sha256: String,
    val asset: String,
    val baseAddress: Int = 0,
    val compatibilityNote: String = ""
)
