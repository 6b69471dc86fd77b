/*
 * Links each table axis that names another table as its source to that table's storage, then
 * checks every table and every addressed axis for a supported layout. Tables are indexed by
 * normalized id and each X and Y axis passes through resolveAxis. Validation runs only after all
 * links are copied, so linked axes are checked with their owner's storage.
 */
package com.telrazo.smartgauge

import java.io.IOException

/**
 * Makes ids comparable by trimming, lowercasing, dropping "0x" and re-rendering hex, so "0x00A1"
 * and "a1" both give "a1"; text that is not hex is kept as is.
 */
private fun normalizedId(value: String): String {
    val trimmed = value.trim().lowercase()
    val withoutHex = trimmed.removePrefix("0x")
    return withoutHex.toLongOrNull(16)?.toString(16) ?: withoutHex
}

@Throws(IOException::class)
fun resolveXdfAxisLinks(file: XdfFile): XdfFile {
    // Blank ids are skipped, and when two tables share a normalized id the last one wins.
    val filtered = file.tables.filter { it.id.isNotBlank() }
    val byId = filtered.associateBy { normalizedId(it.id) }
    val linked = file.copy(tables = file.tables.map { t ->
        t.copy(
            xAxis = resolveAxis(byId, t, t.xAxis),
            yAxis = resolveAxis(byId, t, t.yAxis)
        )
    })
    linked.tables.forEach { t ->
        validateStorage(t.title, t.address, t.elementSizeBits, t.floatingPoint)
        listOf("X" to t.xAxis, "Y" to t.yAxis).forEach { (name, axis) ->
            if (axis != null && axis.hasAddress) validateStorage("${t.title} แกน $name", axis.address, axis.elementSizeBits, axis.floatingPoint)
        }
    }
    return linked
}

@Throws(IOException::class)
private fun resolveAxis(
    byId: Map<String, XdfTable>,
    table: XdfTable,
    axis: XdfAxis?
): XdfAxis? {
    // Axes without a link, or linked to their own table, keep their own storage unchanged.
    if (axis == null || axis.linkObjectId.isBlank()) return axis
    val ownerId = normalizedId(axis.linkObjectId)
    if (ownerId == normalizedId(table.id)) return axis
    val owner = byId[ownerId]
        ?: throw IllegalArgumentException("XDF: ไม่พบตารางแกน ${axis.linkObjectId} ของ ${table.title}")
    if (owner.rows <= 0 || owner.columns <= 0 || (owner.rows != 1 && owner.columns != 1)) {
        throw IllegalArgumentException("XDF: ตารางแกน ${owner.title} ต้องเป็นชุดจุดแบ่งหนึ่งมิติ")
    }
    // The Long product avoids Int overflow; a 1x16 owner serves counts from 1 to 16, while a count
    // of 20 is rejected.
    if (owner.rows.toLong() * owner.columns < axis.count || axis.count <= 0) {
        throw IllegalArgumentException("XDF: จำนวนจุดแกน ${owner.title} ไม่พอสำหรับ ${table.title}")
    }
    if (owner.address < 0 || owner.elementSizeBits !in listOf(8, 16, 32)) {
        throw IllegalArgumentException("XDF: ตำแหน่งหรือขนาดข้อมูลแกน ${owner.title} ไม่ถูกต้อง")
    }
    // Titles are deduplicated, so "RPM" and "RPM" give "RPM", while "RPM" and "Speed" give "RPM /
    // Speed".
    return axis.copy(
        title = listOf(axis.title, owner.title).filter { it.isNotBlank() }.distinct().joinToString(" / "),
        address = owner.address,
        hasAddress = true,
        elementSizeBits = owner.elementSizeBits,
        formula = owner.formula.filterNot(Char::isWhitespace),
        littleEndian = owner.littleEndian,
        signed = owner.signed,
        floatingPoint = owner.floatingPoint,
        decimals = owner.decimals
    )
}

private fun validateStorage(name: String, address: Int, bits: Int, floatingPoint: Boolean) {
    // Floating point is accepted only at 32 bits.
    val validFloat = !floatingPoint || bits == 32
    if (bits !in listOf(8, 16, 32) || !validFloat) {
        throw IllegalArgumentException("XDF: $name ที่ 0x${address.toString(16)} ใช้ชนิดข้อมูลที่ยังไม่รองรับ ($bits บิต${if (floatingPoint) " float" else ""})")
    }
}
