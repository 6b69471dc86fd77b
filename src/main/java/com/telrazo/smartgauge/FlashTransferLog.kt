/*
 * Parses write-block labels and uses their index to thin out raw transfer logging.
 */
package com.telrazo.smartgauge

/**
 * Accepts only 'W' followed by digits: "W128" gives 128, while "W", "W1a" or digits overflowing
 * Int give null.
 */
fun flashWriteBlockIndex(label: String?): Int? {
    if (label == null || label.length < 2 || label[0] != 'W') return null
    if (!label.drop(1).all(Char::isDigit)) return null
    return label.drop(1).toIntOrNull()
}

/**
 * Labels that are not write blocks are always logged; write blocks are
 * logged only for block 0 and every 64th block so the log stays small.
 */
fun shouldLogRawTransfer(label: String?): Boolean {
    val index = flashWriteBlockIndex(label) ?: return true
    return index == 0 || index % 64 == 0
}
