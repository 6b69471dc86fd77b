/*
 * Orders tables by where their group sits in a fixed list of group names.
 */
package com.telrazo.smartgauge

import kotlin.comparisons.compareValues

/** Comparator ensuring tables are ordered by group. */
class TuningTableOrder : Comparator<XdfTable> {
    override fun compare(a: XdfTable, b: XdfTable): Int {
        val groups = listOf(
            "น้ำมัน",
            "ไฟจุดระเบิด",
            "รอบตัด",
            "แกนตาราง",
            "ตารางอื่น ๆ"
        )
        // A group missing from the list gets -1 from indexOf, so it sorts first.
        val ia = groups.indexOf(tuneTableGroup(a))
        val ib = groups.indexOf(tuneTableGroup(b))
        return compareValues(ia, ib)
    }
}
