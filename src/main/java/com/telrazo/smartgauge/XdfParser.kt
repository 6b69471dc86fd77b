/*
 * Turns an XDF definition file into an XdfFile. parse reads every byte, decodes them to text,
 * hashes the same bytes with SHA-256 and hands the text to a pull parser. readXdf walks the whole
 * document, keeping the latest DEFAULTS storage settings and passing them to readTable and
 * readFlag; readTable in turn calls readAxis for each XDFAXIS child. Each reader is entered on its
 * element's start tag and returns positioned on that element's end tag, consuming every child
 * through readText, readMath, skip or a nested reader, so the caller's next() steps cleanly past
 * it. Axis links are resolved only once all tables and flags are collected.
 */
package com.telrazo.smartgauge

import android.util.Log
import android.util.Xml
import java.io.InputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/**
 * Pull-parser for XDF definition files.
 *
 * Reads the storage defaults, tables (with their XDFAXIS children) and flags,
 * and records a SHA-256 checksum of the raw file bytes.
 */
class XdfParser {

    companion object {
        /**
         * Log tag for the debug summary that readXdf writes after each parse.
         */
        private const val TAG = "XdfParser"
    }

    /**
     * Parse an XDF file from an [InputStream] (e.g. content resolver stream)
     * and attach the SHA-256 checksum of its raw bytes.
     */
    fun parse(
        inputStream: InputStream,
        parser: XmlPullParser = Xml.newPullParser()
    ): XdfFile {
        // The whole stream is read into memory once because the decoder and the digest both need
        // the same bytes; readBytes does not close the stream, so the caller still owns it.
        val bytes = inputStream.readBytes()
        val text = decodeXdfBytes(bytes)
        // With namespace processing off, parser.name returns the tag exactly as written, which is
        // what the upper-cased comparisons in the readers match against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(text))

        // The hash covers the raw bytes, BOM included, not the decoded text, so two files that
        // decode to the same text but differ in encoding get different checksums.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits; Formatter treats a negative byte such as -1
        // as unsigned, giving "ff", so the result is always 64 characters.
        val checksum = digest.joinToString("") { "%02x".format(it) }

        val xdf = readXdf(parser)
        // readXdf builds the file without a checksum; copy attaches it here, so the readers never
        // need the raw bytes.
        return xdf.copy(sha256 = checksum)
    }

    // Strips a UTF-8 BOM, decodes strictly as UTF-8 and falls back to windows-874.
    private fun decodeXdfBytes(bytes: ByteArray): String {
        val payload =
            if (bytes.size >= 3 &&
                bytes[0] == 0xEF.toByte() &&
                bytes[1] == 0xBB.toByte() &&
                bytes[2] == 0xBF.toByte()
            ) {
                // copyOfRange leaves the original array untouched, so the checksum in parse still
                // sees the BOM.
                bytes.copyOfRange(3, bytes.size)
            } else {
                bytes
            }
        return try {
            // REPORT makes invalid UTF-8 throw instead of silently becoming replacement
            // characters, and that exception is what selects the fallback below.
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString()
        } catch (_: Exception) {
            // The String constructor replaces unmappable bytes rather than throwing, so this
            // branch always returns text.
            String(payload, charset("windows-874"))
        }
    }

    // ─── Top-level reader ─────────────────────────────────────────

    private fun readXdf(parser: XmlPullParser): XdfFile {
        // Collect all nodes first so ext-axis links can be resolved after the parse.
        val tables = mutableListOf<XdfTable>()
        val flags  = mutableListOf<XdfFlag>()
        // Starts from XdfStorageDefaults() and is replaced by each DEFAULTS tag; a table or flag
        // uses whichever value is current when it is reached, so a DEFAULTS tag after a table does
        // not affect it.
        var defaults = XdfStorageDefaults()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only start tags matter here; text, end tags and other events are stepped over.
            if (event != XmlPullParser.START_TAG) {
                event = parser.next(); continue
            }
            // Upper-casing with Locale.ROOT makes tag matching case-insensitive and independent of
            // the device locale. Other tags are neither read nor skipped, so the loop descends
            // into any wrapper element and still finds tables and flags nested inside it.
            when (parser.name?.uppercase(Locale.ROOT)) {
                "DEFAULTS" -> {
                    defaults = xdfStorageDefaults(
                        parser.getAttributeValue(null, "datasizeinbits"),
                        parser.getAttributeValue(null, "lsbfirst"),
                        parser.getAttributeValue(null, "signed"),
                        parser.getAttributeValue(null, "float")
                    )
                    // skip consumes DEFAULTS up to its end tag, leaving the parser where the
                    // shared next() below expects it.
                    skip(parser)
                }
                "XDFTABLE" -> tables += readTable(parser, defaults)
                "XDFFLAG"  -> flags  += readFlag(parser, defaults)
            }
            // After a reader returns, the parser sits on the end tag of the element it read, so
            // this next() moves on to what follows that element.
            event = parser.next()
        }

        Log.d(TAG, "═══ XDF parsed: ${tables.size} tables, ${flags.size} flags ═══")
        for (t in tables) {
            // Prints the address in hex, so an address of 4096 appears as addr=0x1000.
            Log.d(TAG, "table '${t.title}' rows=${t.rows} cols=${t.columns} " +
                "addr=0x${t.address.toString(16)} xCount=${t.xAxis?.count} yCount=${t.yAxis?.count} " +
                "xHasAddr=${t.xAxis?.hasAddress} yHasAddr=${t.yAxis?.hasAddress}")
        }
        // Links are resolved only after the loop, so resolveXdfAxisLinks sees every table,
        // including ones that appear after the axis linking to them.
        return resolveXdfAxisLinks(XdfFile(tables, flags))
    }

    // ─── Table ────────────────────────────────────────────────────

    private fun readTable(parser: XmlPullParser, inheritedDefaults: XdfStorageDefaults): XdfTable {
        // A missing uniqueid becomes an empty string rather than null.
        val uniqueId = parser.getAttributeValue(null, "uniqueid") ?: ""
        var title = ""
        var xAxis: XdfAxis? = null
        var yAxis: XdfAxis? = null

        // These describe the table data and keep their initial values, address 0 and the inherited
        // storage settings, when the table has no data axis.
        var address = 0
        var elementSizeBits = inheritedDefaults.elementSizeBits
        var defaults = inheritedDefaults
        var equation = "X"
        var zRows = -1
        var zCols = -1
        var decimals = 0
        var majorStride = 0
        var minorStride = 0

        // Starts on the first event after XDFTABLE; because every child is fully consumed below,
        // the first END_TAG seen here is the table's own.
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.END_TAG -> break
                XmlPullParser.START_TAG -> {
                    when (parser.name?.uppercase(Locale.ROOT)) {
                        "TITLE" -> title = readText(parser)
                        "XDFAXIS" -> {
                            // Lower-casing lets "X" and "x" match the same branch.
                            val axisId = parser.getAttributeValue(null, "id")?.lowercase(Locale.ROOT)
                            // readAxis receives the inherited defaults, not the table's running
                            // defaults, so every axis starts from the file-level settings.
                            val axis = readAxis(parser, inheritedDefaults)
                            when (axisId) {
                                "x" -> xAxis = axis
                                "y" -> yAxis = axis
                                "z" -> {
                                    // The z axis holds the table's data, so its address, size,
                                    // formula, dimensions and strides become the table's own.
                                    address = axis.address
                                    elementSizeBits = axis.elementSizeBits
                                    equation = axis.formula
                                    zRows = axis.rowCount
                                    zCols = axis.colCount
                                    decimals = axis.decimals
                                    majorStride = axis.majorStrideBits
                                    minorStride = axis.minorStrideBits
                                    // Storage flags come from the data axis, so cells are read
                                    // with that axis's endianness, sign and float settings.
                                    defaults = XdfStorageDefaults(
                                        elementSizeBits = elementSizeBits,
                                        littleEndian = axis.littleEndian,
                                        signed = axis.signed,
                                        floatingPoint = axis.floatingPoint
                                    )
                                }
                                else -> {
                                    // Unlabelled (or unrecognised id) axis: the first one is
                                    // the X axis, the second the Y axis, any further one the
                                    // table data.
                                    if (xAxis == null) xAxis = axis
                                    else if (yAxis == null) yAxis = axis
                                    else {
                                        // A third unlabelled axis is treated exactly like an axis
                                        // with id "z".
                                        address = axis.address
                                        elementSizeBits = axis.elementSizeBits
                                        equation = axis.formula
                                        zRows = axis.rowCount
                                        zCols = axis.colCount
                                        decimals = axis.decimals
                                        majorStride = axis.majorStrideBits
                                        minorStride = axis.minorStrideBits
                                        defaults = XdfStorageDefaults(
                                            elementSizeBits = elementSizeBits,
                                            littleEndian = axis.littleEndian,
                                            signed = axis.signed,
                                            floatingPoint = axis.floatingPoint
                                        )
                                    }
                                }
                            }
                        }
                        else -> skip(parser)
                    }
                }
            }
            // Steps past the end tag where the child reader stopped.
            event = parser.next()
        }
        // Axis counts above 1 take precedence over the table data's own row/column counts; readAxis
        // falls back to 1 when the file gives no count, so a count of 1 leaves the data's own.
        val xCount = xAxis?.count?.takeIf { it > 1 } ?: 0
        val yCount = yAxis?.count?.takeIf { it > 1 } ?: 0
        // Example: a y axis of 8 with a data row count of 10 gives 8 rows; no y axis (or one
        // without a count) and zRows 10 gives 10; neither gives 1.
        val rows = if (yCount > 0) yCount else if (zRows > 0) zRows else 1
        val cols = if (xCount > 0) xCount else if (zCols > 0) zCols else 1
        val readableTitle = readableXdfTitle(title)
        // Negative strides from the file are clamped to 0 here.
        return XdfTable(
            uniqueId, readableTitle,
            address, rows, cols, elementSizeBits,
            xAxis, yAxis, equation,
            defaults.littleEndian, defaults.signed, defaults.floatingPoint,
            decimals, majorStride.coerceAtLeast(0), minorStride.coerceAtLeast(0)
        )
    }

    /**
     * Reads one XDFAXIS element from its start tag to its end tag, returning its location, storage
     * format, formula, labels and a single resolved count.
     */
    private fun readAxis(
        parser: XmlPullParser,
        inheritedDefaults: XdfStorageDefaults
    ): XdfAxis {
        var address = 0
        var hasAddress = false
        // These start from the inherited values, so an axis without EMBEDDEDDATA still has a size
        // and a storage format.
        var elementSizeBits = inheritedDefaults.elementSizeBits
        var defaults = inheritedDefaults
        // -1 marks a dimension that was not given, which the count resolution below tells apart
        // from a real positive count.
        var rowCount = -1
        var colCount = -1
        var indexCount = -1
        var equation = "X"
        // Keyed by index, so values come out in ascending index order whatever order the LABEL
        // tags appear in; a repeated index keeps its last value.
        val labels = sortedMapOf<Int, String>()

        // Id of the object whose data this axis links to (EMBEDINFO type 3).
        var linkedObjId = ""
        var title = ""
        var units = ""
        var decimals = 0
        var majorStrideBits = 0
        var minorStrideBits = 0

        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.END_TAG -> break
                XmlPullParser.START_TAG -> {
                    when (parser.name?.uppercase(Locale.ROOT)) {
                        "TITLE"   -> title = readText(parser)
                        "UNITS"   -> units = readText(parser)
                        "DECIMALPL" -> decimals = readText(parser).trim().toIntOrNull() ?: 0

                        "MATH" -> equation = readMath(parser)

                        "EMBEDDEDDATA" -> {
                            // hasAddress is set only when the text parses, so an absent or
                            // unparseable mmedaddress leaves address 0 and hasAddress false.
                            parser.getAttributeValue(null, "mmedaddress")
                                ?.parseHexOrNull()
                                ?.also { address = it; hasAddress = true }

                            // The embedded data tag may override the default element size.
                            parser.getAttributeValue(null, "mmedelementsizebits")
                                ?.toIntOrNull()
                                ?.let { elementSizeBits = it }

                            // xdfStorageType receives elementSizeBits after the override above, so
                            // the two attributes must be read in this order.
                            defaults = xdfStorageType(
                                parser.getAttributeValue(null, "mmedtypeflags"),
                                inheritedDefaults,
                                elementSizeBits
                            )

                            // The dims live on the embedded data metadata.
                            parser.getAttributeValue(null, "mmedcolcount")
                                ?.toIntOrNull()
                                ?.let { cols -> colCount = cols }
                            parser.getAttributeValue(null, "mmedrowcount")
                                ?.toIntOrNull()
                                ?.let { rows -> rowCount = rows }
                            // Stride values are trimmed before parsing so surrounding spaces do
                            // not cause a fallback; a value that still fails leaves the stride at
                            // 0.
                            parser.getAttributeValue(null, "mmedmajorstridebits")
                                ?.trim()
                                ?.toIntOrNull()
                                ?.let { value -> majorStrideBits = value }
                            parser.getAttributeValue(null, "mmedminorstridebits")
                                ?.trim()
                                ?.toIntOrNull()
                                ?.let { value -> minorStrideBits = value }
                            // Consumes any children of EMBEDDEDDATA so the loop resumes at its end
                            // tag.
                            skip(parser)
                        }

                        "EMBEDINFO" -> {
                            val type = parser.getAttributeValue(null, "type")?.trim()
                            // Other EMBEDINFO types are ignored and linkedObjId stays empty.
                            if (type == "3") {
                                linkedObjId = parser.getAttributeValue(null, "linkobjid")?.trim().orEmpty()
                            }
                            skip(parser)
                        }

                        "INDEXCOUNT" -> indexCount = readText(parser).trim().toIntOrNull() ?: -1

                        "LABEL" -> {
                            // A LABEL lacking a numeric index or a value attribute is dropped.
                            val idx = parser.getAttributeValue(null, "index")?.trim()?.toIntOrNull()
                            val lbl = parser.getAttributeValue(null, "value")
                            if (idx != null && lbl != null) labels[idx] = lbl.trim()
                            skip(parser)
                        }

                        else -> skip(parser)
                    }
                }
            }
            event = parser.next()
        }
        // Resolve final counts.
        val resolvedCount = when {
            // Columns win over rows, rows over INDEXCOUNT, and the fallback is 1, so the count is
            // never below 1; for example, no column count, row count 16 and index count 12 give
            // 16.
            colCount > 0 -> colCount
            rowCount > 0 -> rowCount
            indexCount > 0 -> indexCount
            else -> 1
        }
        // The raw dimensions are kept separately, with the -1 marker turned into 0.
        val axisRows = rowCount.coerceAtLeast(0)
        val axisCols = colCount.coerceAtLeast(0)
        // The values are in ascending label index, with the indices themselves discarded.
        val sortedValues = labels.values.toList()
        return XdfAxis(
            title, address, hasAddress, resolvedCount, elementSizeBits,
            equation, units, axisRows, axisCols, linkedObjId,
            defaults.littleEndian, defaults.signed, defaults.floatingPoint,
            sortedValues, decimals, majorStrideBits, minorStrideBits
        )
    }

    /**
     * Reads one XDFFLAG element, keeping its title, address, element size and bit mask; only the
     * element size is taken from the inherited defaults.
     */
    private fun readFlag(
        parser: XmlPullParser,
        inheritedDefaults: XdfStorageDefaults
    ): XdfFlag {
        val uniqueId = parser.getAttributeValue(null, "uniqueid") ?: ""
        var title = ""
        var address = 0
        var elementSizeBits = inheritedDefaults.elementSizeBits
        // A flag without a MASK tag keeps 0xFF, covering the whole low byte.
        var mask = 0xFF

        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.END_TAG -> break
                XmlPullParser.START_TAG -> {
                    when (parser.name?.uppercase(Locale.ROOT)) {
                        "TITLE"         -> title = readText(parser)
                        "MASK"          -> mask = readText(parser).parseHex()
                        "EMBEDDEDDATA" -> {
                            // The address follows the same hex rules as axis addresses; if it is
                            // absent or unparseable, the address stays 0.
                            parser.getAttributeValue(null, "mmedaddress")
                                ?.parseHexOrNull()
                                ?.also { address = it }
                            parser.getAttributeValue(null, "mmedelementsizebits")
                                ?.toIntOrNull()
                                ?.let { elementSizeBits = it }
                            skip(parser)
                        }
                        else            -> skip(parser)
                    }
                }
            }
            event = parser.next()
        }
        val readableTitle = readableXdfTitle(title)
        return XdfFlag(uniqueId, readableTitle, address, elementSizeBits, mask)
    }

    /**
     * Reads the equation attribute of a MATH element and removes every whitespace character, so "X
     * * 0.5 + 1" becomes "X*0.5+1"; a missing attribute gives "X", the same default the table and
     * axis readers use.
     */
    private fun readMath(parser: XmlPullParser): String {
        val raw = parser.getAttributeValue(null, "equation") ?: "X"
        val equation = buildString {
            raw.forEach { ch -> if (!ch.isWhitespace()) append(ch) }
        }
        // Any child elements are skipped whole, and the loop returns on the MATH end tag.
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.END_TAG -> break
                XmlPullParser.START_TAG -> skip(parser)
            }
            event = parser.next()
        }
        return equation
    }

    // ─── Helpers ──────────────────────────────────────────────────

    private fun readText(parser: XmlPullParser): String {
        // Collects consecutive text and CDATA events, so text split around a CDATA section is
        // joined before trimming.
        val sb = StringBuilder()
        var event = parser.next()
        while (true) {
            // Stops on the first other event, normally the element's end tag, and leaves the
            // parser there for the caller; an empty element yields "".
            if (event != XmlPullParser.TEXT && event != XmlPullParser.CDSECT) break
            sb.append(parser.text ?: "")
            event = parser.next()
        }
        return sb.toString().trim()
    }

    private fun skip(parser: XmlPullParser) {
        // Does nothing unless the parser is on a start tag, so a call from any other position
        // cannot consume a following element.
        if (parser.eventType != XmlPullParser.START_TAG) return
        // depth counts open elements and reaches 0 on the end tag that matches the start tag,
        // where the parser is left.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                // Truncated input ends the skip instead of looping forever.
                XmlPullParser.END_DOCUMENT -> return
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }

    /**
     * Text that does not parse gives 0.
     */
    private fun String.parseHex(): Int = parseHexOrNull() ?: 0

    // Accepts "0x"-prefixed hex, or unprefixed text containing at least one hex letter.
    private fun String.parseHexOrNull(): Int? = try {
        // Example: "0x1A2" and "1a2" both give 418; "0xFFFFFFFF" overflows Int and gives null
        // through the catch; "100" has no hex letter and gives null.
        if (startsWith("0x", ignoreCase = true)) substring(2).toInt(16)
        else if (any { it in 'a'..'f' || it in 'A'..'F' }) toInt(16)
        else null
    } catch (_: Exception) { null }
}
