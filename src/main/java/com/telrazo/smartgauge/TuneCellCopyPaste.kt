/*
 * Copies a selected set of table cells into a TuneClipboard and maps a clipboard onto destination
 * indices for pasting. Copy shifts the keys so that the selection's smallest row and column become
 * zero, and paste adds a destination offset back. With no destination selection, paste accepts
 * only a whole-table clipboard of the same size. One selected cell anchors the paste at that cell,
 * and several selected cells must repeat the copied pattern. Every failure raises
 * IllegalArgumentException through require.
 */
package com.telrazo.smartgauge

/**
 * Functional Core: คัดลอกช่องที่เลือกเป็น clipboard (normalize index ให้เริ่มที่ 0,0)
 *
 * @throws IllegalArgumentException เมื่อไม่มีช่องเลือก / มีช่องที่อยู่นอกตารางหรือค่าไม่ finite
 */
fun copyTuneCells(
    source: String,
    values: List<List<Double>>,
    selection: Set<Pair<Int, Int>>,
    wholeTable: Boolean,
): TuneClipboard {
    require(selection.isNotEmpty()) { "เลือกช่องที่จะคัดลอกก่อน" }
    require(selection.all { (r, c) ->
        r in values.indices && c in values[r].indices && values[r][c].isFinite()
    }) { "มีช่องหรือค่าที่คัดลอกไม่ได้" }

    // Example: selection {(2,3),(3,5)} gives minRow 2, minCol 3, rows 2, columns 3 and cell keys
    // (0,0) and (1,2); cells inside the bounding box that were not selected are absent from the
    // map.
    val minRow = selection.minOf { it.first }
    val minCol = selection.minOf { it.second }
    val rows = selection.maxOf { it.first } - minRow + 1
    val columns = selection.maxOf { it.second } - minCol + 1
    val cells = selection.associate { (r, c) ->
        (r - minRow to c - minCol) to values[r][c]
    }
    return TuneClipboard(source, rows, columns, cells, wholeTable)
}

/**
 * Functional Core: คำนวณค่าที่จะวางลงตารางปลายทาง
 *
 * @param selection ช่องปลายทางที่เลือกไว้ (อาจว่าง = paste whole table)
 * @return map index ปลายทาง → ค่าใหม่
 */
fun pasteTuneCells(
    clipboard: TuneClipboard,
    rows: Int,
    columns: Int,
    selection: Set<Pair<Int, Int>>,
): Map<Pair<Int, Int>, Double> {
    require(clipboard.cells.isNotEmpty()) { "ยังไม่มีค่าที่คัดลอก" }
    require(clipboard.cells.values.all { it.isFinite() }) { "ยังไม่มีค่าที่คัดลอก" }

    val (offsetRow, offsetCol) = when {
        // ไม่มีช่องเลือก: วางได้เฉพาะทั้งตาราง
        selection.isEmpty() -> {
            require(clipboard.wholeTable) { "แตะช่องเริ่มต้นที่จะวาง หรือเลือกย่านปลายทางก่อน" }
            require(
                rows == clipboard.rows && columns == clipboard.columns
            ) {
                "ขนาดตารางไม่ตรงกัน: ต้นทาง ${clipboard.rows} × ${clipboard.columns} ปลายทาง " +
                    "$rows × $columns"
            }
            0 to 0
        }
        else -> {
            require(selection.all { (r, c) ->
                r in 0 until rows && c in 0 until columns
            }) { "ช่องปลายทางอยู่นอกตาราง" }
            val minRow = selection.minOf { it.first }
            val minCol = selection.minOf { it.second }
            // pattern mode: รูปแบบต้องตรงกับช่องที่คัดลอกแบบ 1:1
            if (selection.size > 1) {
                // Compares the selection, shifted to its own top-left, with the clipboard keys;
                // for example, copied keys (0,0) and (1,2) need a selection such as (5,1) and
                // (6,3).
                val suppliedShape = selection.map { (r, c) ->
                    (r - minRow) to (c - minCol)
                }.toSet()
                require(suppliedShape == clipboard.cells.keys) {
                    "รูปแบบย่านที่เลือกไม่ตรงกับช่องที่คัดลอก"
                }
            }
            minRow to minCol
        }
    }

    // With one selected cell, the whole clipboard is laid out from that cell, so it can run past
    // the table edge, which the next check catches.
    val result = clipboard.cells.mapKeys { (index, _) ->
        (index.first + offsetRow) to (index.second + offsetCol)
    }
    // paste ที่ offset แล้วหลุดตาราง → โยน error แทนการตัดเงียบ ๆ
    require(result.keys.all { it.first in 0 until rows && it.second in 0 until columns }) {
        "ค่าที่วางล้นขอบตาราง เลือกช่องเริ่มต้นใหม่"
    }
    return result
}
