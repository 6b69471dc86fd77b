/*
 * Holds one chosen BIN file and one XDF file together with a model.
 */
package com.telrazo.smartgauge

data class CatalogPair(val model: CatalogModel, val bin: CatalogFile, val xdf: CatalogFile)
