/*
 * Parsed XDF result: tables, flags and a sha256 string, each empty by default.
 */
package com.telrazo.smartgauge

data class XdfFile(val tables: List<XdfTable> = emptyList(), val flags: List<XdfFlag> = emptyList(), val sha256: String = "")
