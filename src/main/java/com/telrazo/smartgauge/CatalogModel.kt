/*
 * Groups one model's catalog files and derives its BIN and XDF lists from each file's kind.
 */
package com.telrazo.smartgauge

data class CatalogModel(
    val id: String,
    val name: String,
    val family: String,
    val ecuCode: String,
    val image: String,
    val files: List<CatalogFile>
) {
    val bins get() = files.filter { it.kind == "bin" }
    val xdfs get() = files.filter { it.kind == "xdf" }
    val complete get() = bins.isNotEmpty() && xdfs.isNotEmpty()
    /**
     * Stricter than complete, since an XDF with a nonblank compatibilityNote does not count here.
     */
    val usable get() = bins.isNotEmpty() && xdfs.any { it.compatibilityNote.isBlank() }
}
