/*
 * Rebases a parsed XDF definition onto a BIN image and checks that it fits before use. Each table,
 * axis and flag gets its title passed through readableXdfTitle and its address shifted by
 * relative. Only axes with an address are shifted. The result is rejected unless it has a table or
 * flag and every table, addressed axis and flag lies within binSize bytes.
 */
package com.telrazo.smartgauge

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

fun prepareCatalogDefinition(source: XdfFile, binSize: Int, baseAddress: Int = 0): XdfFile {
    val tables = source.tables.map { table ->
        table.copy(title = readableXdfTitle(table.title),
            address = relative(baseAddress, table.address),
            xAxis = mappedAxis(baseAddress, table.xAxis),
            yAxis = mappedAxis(baseAddress, table.yAxis))
    }
    val flags = source.flags.map { flag ->
        flag.copy(title = readableXdfTitle(flag.title), address = relative(baseAddress, flag.address))
    }
    val prepared = source.copy(tables = tables, flags = flags)
    // Both lists empty throws IllegalArgumentException, so callers never receive an empty
    // definition.
    require(prepared.tables.isNotEmpty() || prepared.flags.isNotEmpty()) { "XDF ไม่มีตารางที่แอปรองรับ" }
    require(prepared.tables.all { table ->
        fits(binSize, table.address, table.rows.toLong() * table.columns, table.elementSizeBits) &&
            listOfNotNull(table.xAxis, table.yAxis).all { axis ->
                !axis.hasAddress || fits(binSize, axis.address, axis.count.toLong(), axis.elementSizeBits)
            }
    } && prepared.flags.all { flag -> flag.address in 0 until binSize }) {
        "ตำแหน่งใน XDF เกินขนาด BIN คู่นี้ยังไม่รองรับในแอป"
    }
    return prepared
}

// ชื่อภาษาไทย (TIS-620/Windows-874) ใน XDF อาจถูกอ่านมาเป็น Latin-1 จึงลองถอดรหัสใหม่
internal fun readableXdfTitle(title: String): String {
    fun thaiCount(text: String) = text.count { it.code in 0x0E00..0x0E7F }
    if (thaiCount(title) > 0 || title.all { it.code < 128 }) return title
    // Only titles with non-ASCII but no Thai characters get here. Each candidate charset
    // re-encodes the text, and the round-trip test drops any charset that would not reproduce it
    // exactly. The windows-874 decoding with the most Thai characters wins, and otherwise the
    // title is returned unchanged.
    return listOf("ISO-8859-1", "windows-1252").mapNotNull { source ->
        runCatching {
            val bytes = Charset.forName(source).newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(title))
                .let { buffer -> ByteArray(buffer.remaining()).also(buffer::get) }
            require(Charset.forName(source).newDecoder().decode(ByteBuffer.wrap(bytes)).toString() == title)
            Charset.forName("windows-874").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull()
    }.maxByOrNull(::thaiCount)?.takeIf { thaiCount(it) > 0 } ?: title
}

private fun mappedAxis(baseAddress: Int, axis: XdfAxis?) =
    axis?.takeIf { it.hasAddress }?.let { it.copy(address = relative(baseAddress, it.address)) } ?: axis
/**
 * For example, address 10 with four 16-bit cells fits only when binSize is at least 18.
 */
private fun fits(binSize: Int, address: Int, count: Long, bits: Int) =
    address >= 0 && bits in listOf(8, 16, 32) && count > 0 &&
        address + count * (bits / 8) <= binSize
/**
 * A base of zero or less, or an address below the base, passes through; base 0x8000 maps 0x8100 to
 * 0x100.
 */
private fun relative(baseAddress: Int, address: Int) =
    if (baseAddress > 0 && address >= baseAddress) address - baseAddress else address
