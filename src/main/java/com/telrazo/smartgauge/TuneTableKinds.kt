/*
 * Sorts XDF tables into display groups by matching keywords in the lowercased title. The branches
 * are checked in a fixed order and the first match wins, so "fuel cut" lands in the cut group, not
 * fuel.
 */
package com.telrazo.smartgauge

import java.util.Locale

fun tuneTableGroup(table: XdfTable): String {
    val n = table.title.lowercase(Locale.ROOT)
    return when {
        listOf("breakpoint", "จุดแบ่ง", "แกนตาราง").any(n::contains) -> "แกนตาราง"
        listOf("limit", "cut", "รอบตัด", "ปลดรอบ").any(n::contains) -> "รอบตัด"
        listOf("ignition", "ingnition", "spark", "ไฟจุดระเบิด", "องศาไฟ").any(n::contains) ||
            n.contains(Regex("\\bign\\b")) -> "ไฟจุดระเบิด"
        listOf("fuel", "injection", "น้ำมัน", "tps vs rpm", "map vs rpm", "map & rpm")
            .any(n::contains) -> "น้ำมัน"
        // A table with one row or one column goes in the axis group only if its title has a
        // whole-word tps, rpm or map.
        table.rows == 1 || table.columns == 1 -> {
            if (n.contains(Regex("\\b(tps|rpm|map)\\b"))) "แกนตาราง" else "ตารางอื่น ๆ"
        }
        else -> "ตารางอื่น ๆ"
    }
}

/**
 * Tables in the fuel group whose titles contain trim, torque or ชดเชย are excluded.
 */
fun isFuelMap(table: XdfTable): Boolean =
    tuneTableGroup(table) == "น้ำมัน" &&
        listOf("trim", "torque", "ชดเชย").none { table.title.contains(it, ignoreCase = true) }

/**
 * A null axis or a null title gives false.
 */
fun isMapAxis(axis: XdfAxis?): Boolean =
    axis?.title?.contains(Regex("(?i)\\b(MAP|IAP)\\b")) == true
