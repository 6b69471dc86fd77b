/*
 * Plans and applies quick-tune byte edits to an ECU BIN image, using the table definitions of a
 * parsed XdfFile. premiumSelection first tries to find the four gear tables by title through
 * compactMapLabel, and falls back to scoring the large RPM/TPS tables of an automatic.
 * premiumManualSelection builds the same selection from tables picked in premiumSlots order.
 * planPremium then joins two plans: planPremiumMaps scales each selected cell by the zone value of
 * a profile, and planPremiumLimiters rewrites the RPM cells found by premiumLimiters. planPremium
 * rejects the plan when edits overlap, and applyByteChanges writes the edits all at once or undoes
 * them.
 */
package com.telrazo.smartgauge

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.pow

/**
 * Each profile holds five fuel entries and five ignition entries, and planPremiumMaps indexes them
 * with pcTuneZone. Fuel entries are percentages applied by multiplying, and ignition entries are
 * added directly. planPremiumMaps rejects any entry beyond ±2.0 for fuel or ±0.5 for ignition, so
 * every value here stays inside those bounds.
 */
val premiumProfiles: List<PremiumProfile> = listOf(
    p("daily", "ใช้งานทุกวัน", "นุ่ม ขี่ง่าย เพิ่มน้ำมันเฉพาะเล็กน้อย", listOf(0.5, 1.0, 1.0, 1.5, 0.5), listOf(0.0, 0.25, 0.25, 0.0, 0.0), 0xFF10B981),
    p("response", "ตอบสนองไว", "เน้นต้น–กลางและจังหวะเปิดคันเร่ง", listOf(0.5, 1.5, 1.5, 2.0, 1.0), listOf(0.0, 0.5, 0.5, 0.25, 0.0), 0xFF0EA5E9),
    p("cool", "เน้นความเย็น", "เพิ่มน้ำมันแบบอนุรักษ์นิยมทุกช่วง", listOf(1.0, 1.5, 2.0, 2.0, 1.5), listOf(0.0, 0.0, -0.25, -0.50, -0.25), 0xFF8B5CF6),
    p("economy", "ประหยัดในเมือง", "คันเร่งเบา เน้นช่วงรอบต่ำ–กลาง", listOf(0.0, -0.50, 0.0, 0.5, 0.5), listOf(0.0, 0.25, 0.25, 0.0, 0.0), 0xFF22C55E),
    p("smooth", "นุ่มและสมูท", "ลดอาการกระชากตอนเปิดคันเร่ง", listOf(0.5, 0.5, 1.0, 1.0, 0.5), listOf(0.0, 0.0, 0.0, -0.25, 0.0), 0xFF14B8A6),
    p("launch", "ออกตัวไว", "เน้นแรงตอบสนองช่วงต้น", listOf(0.5, 2.0, 1.5, 1.5, 0.5), listOf(0.0, 0.5, 0.25, 0.0, 0.0), 0xFFF59E0B),
    p("midrange", "เร่งแซง", "เน้นกำลังช่วงกลางสำหรับแซง", listOf(0.0, 1.0, 2.0, 2.0, 1.0), listOf(0.0, 0.25, 0.50, 0.25, 0.0), 0xFFF97316),
    p("touring", "เดินทางไกล", "สมดุลรอบกลางและความต่อเนื่อง", listOf(0.5, 0.5, 1.0, 1.5, 1.0), listOf(0.0, 0.0, 0.25, 0.0, 0.0), 0xFF06B6D4),
    p("load", "บรรทุก / ซ้อนสอง", "เผื่อน้ำมันเมื่อเครื่องรับโหลดมาก", listOf(0.5, 1.0, 1.5, 2.0, 2.0), listOf(0.0, 0.0, -0.25, -0.50, -0.25), 0xFFEAB308),
    p("rain", "ถนนเปียก", "ตอบสนองนุ่ม ลดความไวช่วงต้น", listOf(0.0, 0.5, 0.5, 1.0, 0.5), listOf(0.0, -0.25, -0.25, 0.0, 0.0), 0xFF3B82F6),
    p("wideband", "จูนพร้อม Wideband", "ค่ากลางสำหรับเริ่มเก็บ AFR จริง", listOf(0.5, 1.0, 1.0, 1.0, 1.0), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFFEC4899),
    p("gentle", "นุ่มพิเศษ", "เบาคันเร่งและขี่ในซอย", listOf(0.25, 0.5, 0.5, 0.75, 0.5), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFF34D399),
    p("city", "ใช้งานในเมือง", "ออกตัวและต่อคันเร่งลื่น", listOf(0.5, 1.25, 1.0, 1.0, 0.5), listOf(0.0, 0.25, 0.25, 0.0, 0.0), 0xFF2DD4BF),
    p("traffic", "รถติด", "รอบต่ำต่อเนื่องและไม่กระชาก", listOf(0.75, 0.75, 0.5, 0.75, 0.5), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFF5EEAD4),
    p("hill", "ขึ้นเขา", "เผื่อน้ำมันตอนรับโหลด", listOf(0.5, 1.0, 1.5, 2.0, 1.5), listOf(0.0, 0.0, -0.25, -0.50, -0.25), 0xFFF59E0B),
    p("hot", "อากาศร้อน", "ลดความร้อนช่วงโหลดสูง", listOf(0.75, 1.0, 1.5, 2.0, 2.0), listOf(0.0, 0.0, -0.25, -0.50, -0.50), 0xFFFB7185),
    p("cold", "เครื่องเย็น", "เดินเครื่องและต้นนุ่มขึ้น", listOf(1.0, 1.0, 0.75, 0.75, 0.5), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFF60A5FA),
    p("solo", "ขี่คนเดียว", "สมดุลน้ำหนักเบา", listOf(0.25, 1.0, 1.25, 1.25, 0.75), listOf(0.0, 0.25, 0.25, 0.0, 0.0), 0xFF38BDF8),
    p("passenger", "ซ้อนสอง", "เพิ่มกำลังช่วงกลางและโหลด", listOf(0.5, 1.0, 1.5, 2.0, 1.5), listOf(0.0, 0.0, -0.25, -0.25, -0.25), 0xFFFBBF24),
    p("cargo", "บรรทุกหนัก", "เผื่อน้ำมันทุกช่วงรับโหลด", listOf(0.75, 1.25, 1.75, 2.0, 2.0), listOf(0.0, 0.0, -0.25, -0.50, -0.50), 0xFFEAB308),
    p("highway", "ทางไกล", "ต่อเนื่องช่วงกลางถึงปลาย", listOf(0.25, 0.5, 1.0, 1.5, 1.5), listOf(0.0, 0.0, 0.25, 0.0, 0.0), 0xFF06B6D4),
    p("overtake", "เร่งแซงไว", "เพิ่มกลางและโหลดสูง", listOf(0.25, 1.0, 2.0, 2.0, 1.25), listOf(0.0, 0.25, 0.50, 0.25, 0.0), 0xFFF97316),
    p("topend", "เน้นปลาย", "เผื่อน้ำมันรอบสูง", listOf(0.25, 0.5, 1.0, 1.5, 2.0), listOf(0.0, 0.0, 0.0, 0.0, -0.25), 0xFFEF4444),
    p("lowend", "เน้นต้น", "ตอบสนองช่วงออกตัว", listOf(0.5, 2.0, 1.5, 1.25, 0.5), listOf(0.0, 0.5, 0.25, 0.0, 0.0), 0xFFF59E0B),
    p("balanced", "สมดุลทั้งย่าน", "เพิ่มเท่ากันอย่างอ่อน", listOf(0.75, 1.0, 1.0, 1.0, 1.0), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFFA78BFA),
    p("safeplus", "เพิ่มแบบปลอดภัย", "เพิ่มน้อยและคงไฟเดิม", listOf(0.5, 0.75, 1.0, 1.0, 0.75), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFF86EFAC),
    p("eco_soft", "ประหยัดนุ่ม", "ลดเล็กน้อยเฉพาะต้น", listOf(0.0, -0.50, -0.25, 0.25, 0.5), listOf(0.0, 0.25, 0.25, 0.0, 0.0), 0xFF4ADE80),
    p("rain_load", "ฝนและบรรทุก", "นุ่มแต่เผื่อโหลดสูง", listOf(0.25, 0.5, 1.0, 1.5, 1.0), listOf(0.0, -0.25, -0.25, -0.25, 0.0), 0xFF3B82F6),
    p("dyno_base", "ตั้งต้นไดโน", "ฐานอนุรักษ์นิยมก่อนวัดจริง", listOf(0.5, 1.0, 1.5, 1.5, 1.5), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFFD946EF),
    p("restore_feel", "ใกล้ค่าเดิม", "เปลี่ยนน้อยที่สุด", listOf(0.25, 0.25, 0.25, 0.5, 0.25), listOf(0.0, 0.0, 0.0, 0.0, 0.0), 0xFF94A3B8),
)

/**
 * Keyed by fuel label, and each value is a (lower, upper) pair whose first element is the smaller
 * one.
 */
val premiumAfrGuide: Map<String, Pair<Double, Double>> = mapOf(
    "E20" to (11.8 to 12.2),
    "91" to (13.3 to 13.5),
    "95" to (13.7 to 14.2),
)

/**
 * Positional shorthand so that each row of premiumProfiles fits on one line; the arguments go
 * straight into PremiumProfile in the same order.
 */
private fun p(key: String, title: String, detail: String, fuel: List<Double>, ignition: List<Double>, color: Long): PremiumProfile =
    PremiumProfile(key, title, detail, fuel, ignition, color)

/**
 * Returns Nothing, so callers can use it after an elvis operator or as a branch of an expression,
 * and every validation error becomes a PremiumTuneException carrying a user-facing message.
 */
private fun fail(message: String): Nothing = throw PremiumTuneException(message)

// Normalises the decomposed forms of SARA AM (nikhahit + sara aa) to the composed character
private fun thaiNormal(text: String): String = text
    .replace("\u0e4d\u0e49\u0e32", "\u0e49\u0e33")
    .replace("\u0e49\u0e4d\u0e32", "\u0e49\u0e33")
    .replace("\u0e4d\u0e32", "\u0e33")

/**
 * Every title check works on this form: Thai normalised, runs of whitespace collapsed to one
 * space, trimmed and lower-cased. For example, "  Fuel   TPS vs RPM " becomes "fuel tps vs rpm",
 * so the exact-set checks below can match it.
 */
private fun spaced(text: String): String =
    thaiNormal(text).replace(Regex("\\s+"), " ").trim().lowercase()

/**
 * Maps a table title to a slot label. For the 0xC000/0x10000 bin sizes the result is "Fuel Gear X"
 * or "Ignition Gear X". For other sizes it is "Fuel Idle", "Fuel Compensation" or "Fuel Main". It
 * returns null when the title is unclear. It never produces "Ignition 1" or "Ignition 2", so those
 * slots always need a manual pick.
 */
fun compactMapLabel(name: String, binSize: Int): String? {
    // Bins of this size or larger get no label at all.
    if (binSize >= 0x0C0000) return null
    val s = spaced(name)
    // Sensor, limiter and axis tables are rejected before the fuel/ignition test, so a title such
    // as "fuel cut" never becomes a tuning target.
    if (Regex("\\b(?:eot|ect|iat|afr|soi|sensor|cut|limiter|limit|breakpoints?|axis|cyl|voltage|pressure|temperature)\\b").containsMatchIn(s)) return null
    if (listOf("อุณหภูมิ", "เซนเซอร์", "ตัด", "หัวฉีด", "เครื่องร้อน", "เครื่องเย็น").any { it in s }) return null
    val fuel = "fuel" in s || "น้ำมัน" in s || "tps vs rpm" in s
    // A bare "ไฟ" token counts as ignition only when it stands alone between spaces or at an end,
    // so words that merely contain that syllable do not match.
    val ignition = listOf("ignition", "ingnition", "ไฟจุดระเบิด", "จุดระเบิด", "องศาไฟ", "timing", "spark").any { it in s }
        || Regex("(^|\\s)ไฟ(\\s|$)").containsMatchIn(s)
    if (!fuel && !ignition) return null
    val specialFuel = setOf("fuel", "ตารางน้ำมัน", "น้ำมัน", "tps vs rpm", "fuel: tps vs rpm", "fuel: map vs rpm", "fuel tps rpm น้ำมัน")
    // The first matching branch wins. For example, "fuel tps vs rpm 1-4" gives "Fuel Gear 1-4",
    // and "ignition n" gives "Ignition Gear N". When the fuel flag is set, the prefix is Fuel even
    // if ignition words also matched. If no branch matches, the whole function returns null and
    // does not fall through to the non-gear rules.
    if (binSize == 0xC000 || binSize == 0x10000) return when {
        Regex("1\\s*[-–~]\\s*4").containsMatchIn(s) -> "1-4"
        Regex("\\bn\\b|\\bneutral\\b").containsMatchIn(s) || "เกียร์ว่าง" in s -> "N"
        Regex("1\\s*[-–]\\s*6").containsMatchIn(s) -> "1-6"
        fuel && (Regex("fast[- ]?idle|\\bidle\\b").containsMatchIn(s) || "เดินเบา" in s) -> "N"
        fuel && ("ชดเชย" in s || "secondary" in s || "หลัก" in s || s in (specialFuel + setOf("fuel main", "fuel base map", "fuel calcurated load map", "fuel calculated load map"))
            || Regex("tps vs rpm load(?:\\s*-?\\s*หลัก)?").matches(s)) -> "1-4"
        else -> null
    }?.let { gear -> "${if (fuel) "Fuel" else "Ignition"} Gear $gear" }
    // Outside the gear sizes, only plain fuel titles qualify. Any title with ignition words, or
    // with fail/fault/error, is dropped.
    if (!fuel || ignition || Regex("\\b(?:fail|fault|error)\\b").containsMatchIn(s)) return null
    val fast = Regex("fast[- ]?idle|\\bidle\\b|\\bn\\b").containsMatchIn(s) || "เดินเบา" in s
    val compensation = Regex("\\b(?:secondary|compensation|correction|trim)\\b").containsMatchIn(s) || "ชดเชย" in s
    val main = "หลัก" in s || Regex("\\b(?:main|base|load)\\b").containsMatchIn(s) || s in specialFuel
    // Idle outranks compensation, which outranks main. For example, "fuel main idle" is labelled
    // "Fuel Idle".
    return if (fast) "Fuel Idle" else if (compensation) "Fuel Compensation" else if (main) "Fuel Main" else null
}

/**
 * Requires exactly one 2-D table for each of the four gear labels. It returns them in a fixed
 * order: fuel 1-4, fuel N, ignition 1-4, ignition N.
 */
fun premiumPairedTables(xdf: XdfFile, binSize: Int): List<PremiumTarget> {
    if (binSize != 0xC000 && binSize != 0x10000) fail("จูนพร้อมกัน เกียร์ 1-4 / N ใช้เฉพาะกล่อง 48K และ 64K • รุ่นนี้ให้เลือกตารางตามหน้าที่จริง")
    val labels = listOf("Fuel Gear 1-4", "Fuel Gear N", "Ignition Gear 1-4", "Ignition Gear N")
    val found = linkedMapOf<String, XdfTable>()
    for (t in xdf.tables) {
        // Tables with a single row or column are skipped, so 1-D curves never fill a gear slot.
        if (minOf(t.rows, t.columns) < 2) continue
        val label = compactMapLabel(t.title, binSize)
        if (label == null || label !in labels) continue
        // A second, unequal table with the same label aborts the search instead of letting the
        // later one win, because then the gear pairing cannot be confirmed.
        found[label]?.let { if (it != t) fail("พบตารางชื่อซ้ำ จึงยังยืนยันคู่เกียร์ที่จะจูนไม่ได้: $label") }
        found[label] = t
    }
    // The failure message lists every slot with ✓ or ✗ and the matched title, so the user sees
    // which of the four were missing.
    if (found.keys != labels.toSet()) fail(
        "ไฟล์นี้ยังระบุตารางน้ำมันและไฟจุดระเบิด เกียร์ 1-4 / N ไม่ครบทั้ง 4 ตาราง\n" +
            premiumSlots(binSize).joinToString("\n") { "  ${if (it.label in found) "✓" else "✗"} ${it.title}: ${found[it.label]?.title ?: "ไม่พบ"}" }
    )
    // The kind comes only from the label prefix, and it decides whether planPremiumMaps scales the
    // cells or offsets them.
    return labels.map { PremiumTarget(found.getValue(it), if (it.startsWith("Fuel")) PremiumKind.FUEL else PremiumKind.IGNITION) }
}

/**
 * Picks one main fuel map and two ignition maps for an automatic. Candidates are ranked by title
 * keywords and formula hints, and the method fails unless exactly 1 + 2 distinct tables come out.
 */
fun premiumAutomaticTables(xdf: XdfFile): List<PremiumTarget> {
    // Reviewed roles are looked up by the XDF hash, then by table address. When no entry exists
    // for this hash, the map is empty.
    val reviewedFuel = reviewedFuelRoles[xdf.sha256].orEmpty()
    // Only maps at least 20×20 count as main-fuel candidates.
    val maps = xdf.tables.filter { it.rows >= 20 && it.columns >= 20 }
    if (maps.isEmpty()) fail("ไม่พบตารางรถออโตแบบ RPM/TPS ใน XDF นี้")
    fun text(t: XdfTable) = spaced(t.title.replace('_', ' '))
    val forbidden = listOf("afr", "lambda", "lamda", "close loop", "closed loop", "soi", "torque", "sensor", "diagnostic")
    val candidates = maps.filterNot { t -> forbidden.any(text(t)::contains) }
    // Fuel score: +8 for tps, +7 for map, +6 for main/idle, −8 for secondary/compensation. For
    // example, "fuel tps vs rpm main" scores 14. The −index term breaks ties in favour of the
    // table listed earlier.
    val fuelMain = candidates.mapIndexedNotNull { index, table ->
        val t = text(table); val formula = table.formula.lowercase()
        val isFuel = listOf("fuel", "น้ำมัน", "map vs rpm", "tps vs rpm").any(t::contains) ||
            (table.elementSizeBits == 16 && listOf("/1000", "*.001", "*0.001").any(formula::contains))
        if (!isFuel) null else Triple(
            (if ("tps" in t) 8 else 0) + (if ("map" in t) 7 else 0) +
                (if (listOf("main", "หลัก", "idle", "เดินเบา").any(t::contains)) 6 else 0) -
                (if (listOf("secondary", "compensation", "ชดเชย").any(t::contains)) 8 else 0),
            -index,
            table,
        )
    }.sortedWith(compareByDescending<Triple<Int, Int, XdfTable>> { it.first }.thenByDescending { it.second })
        .map { it.third }
        .filter { t -> listOf("main", "load", "หลัก").any { text(t).contains(it) } && listOf("idle", "เดินเบา", "secondary", "ชดเชย", "compensation").none { text(t).contains(it) } }
    // Reviewed "main" entries replace the keyword search entirely whenever at least one 16-bit
    // table of 20×20 or more matches.
    val curated = xdf.tables.filter { reviewedFuel[it.address] == "main" && it.elementSizeBits == 16 && minOf(it.rows, it.columns) >= 20 }
    // When several candidates remain, a single warm/hot title that does not also mention cold is
    // preferred. Otherwise the full list is kept, so the size check below fails.
    val main = (curated.ifEmpty { fuelMain }).let { found ->
        if (found.size <= 1) found
        else found.filter { t -> listOf("warm", "hot", "เครื่องร้อน").any(text(t)::contains) && listOf("cold", "เย็น").none(text(t)::contains) }
            .takeIf { it.size == 1 } ?: found
    }
    if (main.size != 1) fail("ต้องระบุตารางน้ำมันหลักของรถออโตได้เพียง 1 ตาราง; ไม่ปรับน้ำมันเดินเบาหรือชดเชย")
    // Ignition candidates need a longer side of at least 20. They also need both dimensions at
    // least 2, unless the title mentions idle, which lets a 1-D idle curve qualify.
    val ignition = xdf.tables
        .filter { it.rows.coerceAtLeast(it.columns) >= 20 && (minOf(it.rows, it.columns) >= 2 || listOf("idle", "เดินเบา").any(text(it)::contains)) && forbidden.none(text(it)::contains) }
        .mapIndexedNotNull { index, table ->
            if (table in main) return@mapIndexedNotNull null
            val t = text(table); val formula = table.formula.lowercase()
            val hasAdvance = listOf("ignition", "igniton", "ingnition", "spark", "ไฟจุดระเบิด", "องศาไฟ").any(t::contains)
            // A table with no ignition word still qualifies when its formula contains one of these
            // fixed substrings.
            val builtInAdvance = listOf("0.2", "0.190", "0.357", ".357", "/20", "/255*33").any(formula::contains)
            if (!hasAdvance && !builtInAdvance) return@mapIndexedNotNull null
            // Ignition score: +10 for an ignition word, +6 for main/idle/tps, −8 for
            // accel/decel/limit/advanced, +3 for a 2-D table. For example, a 2-D "ignition main"
            // scores 19 and a 1-D "ignition idle" scores 16. The top two distinct tables are kept.
            Triple(
                (if (hasAdvance) 10 else 0) + (if (listOf("main", "idle", "fast-idle", "tps", "หลัก", "เดินเบา").any(t::contains)) 6 else 0) -
                    (if (listOf("accel", "decel", "limit", "advanced").any(t::contains)) 8 else 0) +
                    (if (minOf(table.rows, table.columns) >= 2) 3 else 0),
                -index,
                table,
            )
        }.sortedWith(compareByDescending<Triple<Int, Int, XdfTable>> { it.first }.thenByDescending { it.second })
        .map { it.third }.distinct().take(2)
    // Exactly two ignition tables are needed, matching the "Ignition 1" and "Ignition 2" slots.
    if (ignition.size != 2) fail("ระบุตารางรถออโตได้ไม่ครบ: น้ำมันหลัก 1/1 • ไฟหลัก/เดินเบา ${ignition.size}/2")
    // Different table objects at the same address would edit the same bytes, so the selection is
    // refused.
    if ((main + ignition).map { it.address }.toSet().size != main.size + ignition.size) fail("ตำแหน่งตารางรถออโตซ้ำกันใน XDF จึงยังไม่จูนอัตโนมัติ")
    return main.map { PremiumTarget(it, PremiumKind.FUEL) } + ignition.map { PremiumTarget(it, PremiumKind.IGNITION) }
}

/**
 * Gear detection runs first. Any PremiumTuneException there, even on a gear-sized bin, moves on to
 * automatic detection. Only when both fail does the user get both reasons in one message.
 */
fun premiumSelection(xdf: XdfFile, binSize: Int): PremiumSelection = try {
    PremiumSelection(PremiumVehicle.GEAR, premiumPairedTables(xdf, binSize))
} catch (gearError: PremiumTuneException) {
    try {
        PremiumSelection(PremiumVehicle.AUTOMATIC, premiumAutomaticTables(xdf))
    } catch (autoError: PremiumTuneException) {
        fail(
            "ไฟล์นี้ยังจัดชุดตารางจูนด่วนไม่ได้\n\n" +
                "รถเกียร์: ${gearError.message}\nรถออโต: ${autoError.message}"
        )
    }
}

/**
 * The slot order here is the order that premiumManualSelection zips picks against, and the order
 * of the ✓/✗ lines in premiumPairedTables.
 */
fun premiumSlots(binSize: Int): List<PremiumSlot> = if (isGearEcu(binSize)) listOf(
    PremiumSlot("Fuel Gear 1-4", "น้ำมัน เกียร์ 1-4", PremiumKind.FUEL),
    PremiumSlot("Fuel Gear N", "น้ำมัน เกียร์ N", PremiumKind.FUEL),
    PremiumSlot("Ignition Gear 1-4", "ไฟ เกียร์ 1-4", PremiumKind.IGNITION),
    PremiumSlot("Ignition Gear N", "ไฟ เกียร์ N", PremiumKind.IGNITION),
) else listOf(
    PremiumSlot("Fuel Main", "น้ำมันหลัก", PremiumKind.FUEL),
    PremiumSlot("Ignition 1", "ไฟหลัก", PremiumKind.IGNITION),
    PremiumSlot("Ignition 2", "ไฟเดินเบา", PremiumKind.IGNITION),
)

/**
 * Pre-fills manual slots by title only. A label claimed by two or more distinct tables is left out
 * rather than guessed.
 */
fun premiumGuess(xdf: XdfFile, binSize: Int): Map<String, XdfTable> {
    val allowed = premiumSlots(binSize).map { it.label }.toSet()
    return xdf.tables.filter { minOf(it.rows, it.columns) >= 2 }
        .mapNotNull { t -> compactMapLabel(t.title, binSize)?.takeIf { it in allowed }?.to(t) }
        .groupBy({ it.first }, { it.second })
        .filterValues { it.distinct().size == 1 }
        .mapValues { it.value.first() }
}

/**
 * Sort key for the manual picker: fuel titles come first (0), then ignition-like titles and titles
 * with a standalone "ไฟ" token (1), then everything else (2).
 */
private fun premiumCandidatesRank(t: XdfTable): Int {
    val s = spaced(t.title)
    return when {
        listOf("fuel", "น้ำมัน", "tps vs rpm", "map vs rpm").any(s::contains) -> 0
        listOf("ignition", "ingnition", "จุดระเบิด", "องศา", "timing", "spark").any(s::contains) -> 1
        !Regex("(^|\\s)ไฟ(\\s|$)").containsMatchIn(s) -> 2
        else -> 1
    }
}

/**
 * Any table with at least four cells is offered, so 1×4 curves appear too. sortedBy is stable, so
 * XDF order is kept within each rank.
 */
fun premiumCandidates(xdf: XdfFile): List<XdfTable> =
    xdf.tables.filter { it.rows * it.columns >= 4 }.sortedBy(::premiumCandidatesRank)

/**
 * Every slot must be filled, and picks must have distinct addresses. Each pick takes its
 * FUEL/IGNITION kind from the slot at the same position, not from its title.
 */
fun premiumManualSelection(binSize: Int, picks: List<XdfTable?>): PremiumSelection {
    val slots = premiumSlots(binSize)
    if (picks.size != slots.size || picks.any { it == null }) fail("กรุณาเลือกตารางให้ครบทุกช่อง")
    if (picks.filterNotNull().map { it.address }.toSet().size != picks.size) fail("เลือกตารางซ้ำกัน • แต่ละช่องต้องเป็นตารางคนละตัว")
    val type = if (isGearEcu(binSize)) PremiumVehicle.GEAR else PremiumVehicle.AUTOMATIC
    return PremiumSelection(type, slots.zip(picks.filterNotNull()).map { PremiumTarget(it.second, it.first.kind) })
}

/**
 * Reads bits/8 bytes as an unsigned value in either byte order. For example, bytes 0x12 0x34 read
 * as 0x3412 in little-endian and 0x1234 in big-endian.
 */
private fun readRaw(bin: ByteArray, offset: Int, bits: Int, little: Boolean): Long {
    val bytes = bits / 8; var v = 0L
    for (i in 0 until bytes) if (little) v = v or ((bin[offset + i].toLong() and 0xFF) shl (i * 8)) else v = (v shl 8) or (bin[offset + i].toLong() and 0xFF)
    return v
}
/**
 * Inverse of readRaw. For example, 0x3412 with 16 bits in little-endian gives bytes 0x12 0x34.
 * Bits above the width are dropped.
 */
private fun rawBytes(value: Long, bits: Int, little: Boolean): ByteArray {
    val bytes = bits / 8
    return ByteArray(bytes) { i -> ((value ushr if (little) i * 8 else (bytes - 1 - i) * 8) and 0xFF).toByte() }
}
/**
 * Finds the raw integer whose decoded value is closest to target, clamped to 0..2^bits−1. Identity
 * formulas are rounded half-even directly.
 */
private fun encodeRaw(formula: String, target: Double, bits: Int): Long {
    val max = (1L shl bits) - 1L
    if (formula.trim().uppercase() in setOf("", "X", "(X)")) return BigDecimal(target).setScale(0, RoundingMode.HALF_EVEN).toLong().coerceIn(0, max)
    // FormulaEvaluator.reverse gives a starting estimate, and the seven raw values around it are
    // scored by forward evaluation. For example, with formula X/10 and target 13.0, the start is
    // 130 and 130 wins exactly. On a tie, minBy keeps the lowest candidate.
    val start = Math.round(FormulaEvaluator.reverse(formula, target))
    return (start - 3..start + 3).map { (it.coerceIn(0, max)) }.minBy { abs(FormulaEvaluator.evaluate(formula, it.toDouble()) - target) }
}

/**
 * Returns an empty array when the axis is missing or its data lies outside the bin.
 * planPremiumMaps then fails on the size check instead of reading past the buffer.
 */
fun premiumAxisValues(bin: ByteArray, axis: XdfAxis?): DoubleArray {
    if (axis == null) return doubleArrayOf()
    if (!axis.hasAddress) {
        // Label axes are used when enough labels parse as numbers after commas are removed. For
        // example, "1,500" becomes 1500.0. Otherwise the axis formula is evaluated at indices
        // 0..count−1.
        val labels = axis.labels.mapNotNull { it.replace(",", "").toDoubleOrNull() }
        if (labels.size >= axis.count && axis.count > 0) return labels.take(axis.count).toDoubleArray()
        return DoubleArray(axis.count) { FormulaEvaluator.evaluate(axis.formula, it.toDouble()) }
    }
    val bytes = axis.elementSizeBits / 8
    if (axis.address < 0 || axis.address + axis.count * bytes > bin.size) return doubleArrayOf()
    // Addressed axes are read as count contiguous elements with no stride.
    return DoubleArray(axis.count) {
        decode(axis.formula, readRaw(bin, axis.address + it * bytes, axis.elementSizeBits, axis.littleEndian), axis.decimals)
    }
}

/**
 * Rounds the evaluated value half-even to the table's decimals. For example, 1.0625 with 3
 * decimals becomes 1.062. Infinite and NaN results are returned unrounded, so callers can reject
 * them.
 */
private fun decode(formula: String, raw: Long, decimals: Int): Double {
    val value = FormulaEvaluator.evaluate(formula, raw.toDouble())
    return if (decimals > 0 && !value.isInfinite() && !value.isNaN()) BigDecimal(value).setScale(decimals, RoundingMode.HALF_EVEN).toDouble() else value
}

/**
 * The rpm test runs first: min ≥ 0 and max between 700 and 20000. For example, 0..8000 is rpm and
 * 0..100 is tps. Axes with fewer than two points, non-finite values or other ranges give null.
 */
private fun premiumAxisKind(values: DoubleArray): String? {
    if (values.size < 2 || values.any { it.isInfinite() || it.isNaN() }) return null
    val min = values.min(); val max = values.max()
    return when {
        min >= 0 && 700 <= max && max <= 20_000 -> "rpm"
        min >= -1 && max <= 110 -> "tps"
        else -> null
    }
}

/**
 * Returns true only for an rpm x axis with a tps y axis, false for the reverse, and null for any
 * other pairing, including two rpm axes.
 */
fun premiumRpmOnX(x: DoubleArray, y: DoubleArray): Boolean? {
    val xKind = premiumAxisKind(x); val yKind = premiumAxisKind(y)
    return if (xKind == "rpm" && yKind == "tps") true else if (xKind == "tps" && yKind == "rpm") false else null
}

/**
 * Builds byte edits for every selected table cell from the profile. It also returns, per table,
 * how many cells actually changed. It reads bin but never writes to it.
 */
fun planPremiumMaps(
    bin: ByteArray,
    selection: PremiumSelection,
    profile: PremiumProfile,
): Pair<List<ByteChange>, List<Pair<XdfTable, Int>>> {
    // protected gathers every cell byte planned so far across all targets, so two selected tables
    // sharing memory abort the plan.
    val changes = mutableListOf<ByteChange>(); val summary = mutableListOf<Pair<XdfTable, Int>>(); val protected = mutableSetOf<Int>()
    for (target in selection.targets) {
        val t = target.table; val rows = t.rows; val cols = t.columns
        val x0 = premiumAxisValues(bin, t.xAxis); val y0 = premiumAxisValues(bin, t.yAxis)
        // A 1-D ignition table is treated as an idle curve indexed only by RPM, taken from
        // whichever axis runs along its length.
        val gearIgn = target.kind == PremiumKind.IGNITION && minOf(rows, cols) == 1
        val rpm = if (rows > 1) y0 else x0
        val rpmOnX = premiumRpmOnX(x0, y0)
        if (gearIgn) {
            if (rpm.size != maxOf(rows, cols) || rpm.isEmpty()) fail("แกน RPM ของไฟเดินเบาไม่ครบ: ${t.title}")
        } else if (rpmOnX == null || x0.size != cols || y0.size != rows) fail("แกน RPM/TPS ไม่ครบ: ${t.title}")
        if ((x0 + y0).any { it.isInfinite() || it.isNaN() }) fail("ค่าแกน RPM/TPS ไม่ถูกต้อง")
        // fullTps is the threshold passed to pcTuneZone. It is 45 for idle curves, and otherwise 90%
        // of the TPS axis maximum with 45 as the floor. For example, a TPS axis topping at 100
        // gives 90.0, and one topping at 40 gives 45.0.
        val fullTps = if (gearIgn) 45.0 else maxOf(45.0, (if (rpmOnX == true) y0 else x0).max() * .90)
        // Only unsigned integer cells of 8, 16 or 32 bits can be encoded by encodeRaw and
        // rawBytes.
        val bits = t.elementSizeBits; if (bits !in listOf(8, 16, 32) || t.signed || t.floatingPoint) fail("รูปแบบข้อมูลตารางนี้ยังไม่รองรับจูนพร้อมกัน")
        val bytes = bits / 8; val percent = if (target.kind == PremiumKind.FUEL) profile.fuel else profile.ignition
        var touched = 0
        for (row in 0 until rows) for (col in 0 until cols) {
            val offset = t.cellOffset(row, col)
            if (offset < 0 || offset + bytes > bin.size || (offset until offset + bytes).any(protected::contains)) fail("ตำแหน่งตารางซ้อนกันหรืออยู่นอก BIN")
            // Bytes are reserved even for cells that end up unchanged, so no other target can
            // claim them.
            protected += offset until offset + bytes
            val x = if (gearIgn) rpm[if (rows > 1) row else col] else if (rpmOnX == true) x0[col] else y0[row]
            val y = if (gearIgn) 0.0 else if (rpmOnX == true) y0[row] else x0[col]
            // x always carries the RPM value and y the TPS value, whichever axis they sit on, so
            // pcTuneZone sees the same meaning for every table layout.
            val percentChange = percent[pcTuneZone(x, y, fullTps)]
            if (percentChange.isInfinite() || percentChange.isNaN() || abs(percentChange) > if (target.kind == PremiumKind.FUEL) 2.0 else .5) fail("ค่าจูนเกินขอบเขตของโปรไฟล์")
            if (percentChange == 0.0) continue
            val old = bin.copyOfRange(offset, offset + bytes)
            val physical = decode(t.formula, readRaw(bin, offset, bits, t.littleEndian), t.decimals)
            // Fuel is scaled by a percentage and ignition is shifted by an absolute amount. For
            // example, fuel 12.0 with +1.5 becomes 12.18, and ignition 20.0 with −0.25 becomes
            // 19.75.
            val desired = if (target.kind == PremiumKind.FUEL) physical * (1 + percentChange / 100) else physical + percentChange
            val raw = encodeRaw(t.formula, desired, bits)
            val stored = decode(t.formula, raw, t.decimals)
            val maxRaw = (1L shl bits) - 1
            // The size of one raw step near the result sets the rounding tolerance below. At
            // maxRaw the step is measured against itself and so is 0.
            val oneRawStep = abs(decode(t.formula, minOf(raw + 1, maxRaw), t.decimals) - stored)
            // A cell already clamped at the raw limit is left untouched
            if ((raw == maxRaw && desired > stored) || (raw == 0L && desired < stored)) continue
            // The stored value must land within one raw step, or within 10^-max(decimals,1) with a
            // 1e-6 margin, of the desired value. For example, a 0-decimal table allows 0.1.
            // Otherwise the formula cannot represent the edit and the plan fails.
            if (stored.isInfinite() || stored.isNaN() || abs(stored - desired) > maxOf(oneRawStep, 10.0.pow(-maxOf(t.decimals, 1).toDouble())) + 1e-6)
                fail("สูตรตาราง ${t.title} ไม่สามารถเก็บค่าจูนได้")
            val new = rawBytes(raw, bits, t.littleEndian)
            // Only cells whose bytes differ become ByteChanges and count toward the per-table
            // summary.
            if (!new.contentEquals(old)) { changes += ByteChange(offset, old, new); touched++ }
        }
        summary += t to touched
    }
    return changes to summary
}

/**
 * Accepts a formula only if values at raw 0, 1 and 2 increase with equal steps (within 1e-8), then
 * returns the value at raw. For example, X*10 gives 0, 10, 20, so raw 850 returns 8500.
 */
private fun rpmValue(raw: Long, formula: String): Double {
    fun keyValue(index: Double): Double = FormulaEvaluator.evaluate(formula, index)
    val values = listOf(keyValue(0.0), keyValue(1.0), keyValue(2.0), FormulaEvaluator.evaluate(formula, raw.toDouble()))
    if (values.any { it.isInfinite() || it.isNaN() } || values[1] <= values[0] || abs((values[2] - values[1]) - (values[1] - values[0])) > 1e-8)
        fail("ไม่สามารถยืนยันสูตรแปลง RPM ของตารางนี้")
    return values[3]
}

/**
 * Exclusion words are checked before the cut/limit requirement, so "decel fuel cut" is ignored.
 * Fuel words take precedence over ignition words.
 */
private fun limiterKind(t: XdfTable): PremiumKind? {
    val s = t.title.lowercase()
    if (listOf("decel", "hysteresis", "threshold", "offset", "switch", "enable", "tps", "ผ่อน", "ชดเชย").any(s::contains)) return null
    if (!listOf("cut", "limit", "รอบตัด", "ตัดน้ำมัน", "ตัดไฟ").any(s::contains)) return null
    return if (listOf("fuel", "inj ", "น้ำมัน").any(s::contains)) PremiumKind.FUEL
    else if (listOf("ignition", "ingnition", "fire cut", "ตัดไฟ", "ไฟจุดระเบิด").any(s::contains)) PremiumKind.IGNITION else null
}

/**
 * Reads one or two RPM cells from a 1-D table and maps each to "low" or "high". Each LimiterCell
 * keeps its original bytes, so later edits can record old versus new.
 */
private fun limiterCells(
    bin: ByteArray,
    t: XdfTable,
    kind: PremiumKind,
    allowUnlabeledPair: Boolean = false,
): Map<String, LimiterCell> {
    val count = t.rows * t.columns
    if (count !in 1..2 || minOf(t.rows, t.columns) != 1) fail("รูปแบบนี้ไม่ใช่ค่ารอบ Low / High ที่ยืนยันได้")
    // A single cell is accepted only when the title marks it as High. There is no Low to pair it
    // with.
    val roles = if (count == 1) {
        if (!Regex("\\bhigh\\b|รอบสูง", RegexOption.IGNORE_CASE).containsMatchIn(t.title)) fail("ไม่พบป้าย High ของค่ารอบเดี่ยว")
        listOf("high")
    } else {
        // Roles come from the labels of the axis running along the table, and they keep the label
        // order. For example, labels ["High","Low"] make the first cell high.
        val axis = if (t.columns > 1) t.xAxis else t.yAxis
        val labels = axis?.labels.orEmpty().map { it.trim().lowercase() }.map {
            when (it) { "รอบต่ำ", "low", "ต่ำ" -> "low"; "รอบสูง", "high", "สูง" -> "high"; else -> null }
        }
        if (labels.size != 2 || labels.toSet() != setOf("low", "high")) {
            // Without a clear Low/High pair, the cells are assumed to be low then high, but only
            // when the caller explicitly allows it, as the automatic search does.
            if (!allowUnlabeledPair) fail("ป้ายแกนไม่ใช่ Low / High จึงไม่เดาลำดับรอบ")
            listOf("low", "high")
        } else labels.filterNotNull()
    }
    val bits = t.elementSizeBits; if (bits !in listOf(16, 32) || t.signed || t.floatingPoint) fail("รูปแบบข้อมูลรอบนี้ยังไม่รองรับ")
    val bytes = bits / 8
    return roles.mapIndexed { index, role ->
        val offset = if (t.columns > 1) t.cellOffset(0, index) else t.cellOffset(index, 0)
        if (offset < 0 || offset + bytes > bin.size) fail("ตำแหน่งรอบอยู่นอก BIN")
        // rpmValue re-checks that the formula is a rising linear mapping before trusting the
        // current RPM.
        val rpm = rpmValue(readRaw(bin, offset, bits, t.littleEndian), t.formula)
        if (rpm.isInfinite() || rpm.isNaN() || rpm <= 0) fail("ค่ารอบปัจจุบันไม่ถูกต้อง")
        if (kind == PremiumKind.FUEL && role == "high" && listOf("decel", "ผ่อน", "hysteresis", "threshold").any { t.title.lowercase().contains(it) })
            fail("ยังยืนยันน้ำมัน High สำหรับการปรับท้ายแกน RPM ไม่ได้")
        role to LimiterCell(offset, bin.copyOfRange(offset, offset + bytes), rpm, bits, t.formula, t.littleEndian)
    }.toMap()
}

/**
 * For an automatic, exactly five distinct Low/High limiter pairs of at least 5000 RPM must be
 * found. For a gear bin, exactly one fuel-cut table and one ignition-cut table. Anything else
 * comes back as an unavailable group carrying a reason.
 */
fun premiumLimiters(bin: ByteArray, xdf: XdfFile, vehicle: PremiumVehicle): List<LimiterGroup> {
    if (vehicle == PremiumVehicle.AUTOMATIC) {
        // If reviewed limiter addresses exist for this XDF hash, only tables at those addresses
        // are considered.
        val auto = reviewedAutoLimiterAddresses[xdf.sha256]
        val pairs = mutableListOf<Map<String, LimiterCell>>(); val seen = mutableSetOf<List<Int>>()
        for (t in xdf.tables) {
            if (auto != null && t.address !in auto) continue
            val s = t.title.lowercase()
            if (!Regex("rev\\s*limit|rpm\\s*(?:limit|cut)|limiter|รอบตัด|ตัดรอบ|ปลดรอบ|ปลดลิมิต").containsMatchIn(s)) continue
            if (listOf("charge", "ชาร์จ", "ชาต", "มัดไฟ", "hysteresis", "decel").any(s::contains)) continue
            if (t.rows * t.columns != 2) continue
            // Tables that fail limiterCells are skipped rather than aborting, so one odd table
            // does not hide the others.
            val pair = try { limiterCells(bin, t, PremiumKind.IGNITION, true) } catch (_: PremiumTuneException) { continue }
            // Pairs where either cell is below 5000 RPM are dropped.
            if (pair.keys != setOf("low", "high") || minOf(pair.getValue("low").current, pair.getValue("high").current) < 5_000) continue
            // Deduplicated by the (low, high) offsets, so two XDF entries for the same cells count
            // once.
            if (seen.add(listOf(pair.getValue("low").offset, pair.getValue("high").offset))) pairs += pair
        }
        if (pairs.size != 5) return listOf(LimiterGroup("auto", "ปลดรอบรถออโตทั้ง 5 ตัว", false, "พบค่ารอบตัดที่ยืนยันได้ ${pairs.size}/5 ตัว"))
        // Checks every byte of all ten cells, so partially overlapping cells are caught as well as
        // identical ones.
        val offsets = pairs.flatMap { pair -> pair.values.flatMap { cell -> (cell.offset until cell.offset + cell.bits / 8).toList() } }
        if (offsets.size != offsets.toSet().size) return listOf(LimiterGroup("auto", "ปลดรอบรถออโตทั้ง 5 ตัว", false, "ตำแหน่งรอบตัดซ้อนกันใน XDF"))
        return listOf(LimiterGroup("auto", "ปลดรอบรถออโตทั้ง 5 ตัว", true, pairs = pairs))
    }
    val groups = listOf(PremiumKind.FUEL to "ตารางตัดน้ำมัน", PremiumKind.IGNITION to "ตารางตัดไฟ").map { (kind, title) ->
        val key = if (kind == PremiumKind.FUEL) "fuel" else "ignition"; val found = mutableListOf<Pair<XdfTable, Map<String, LimiterCell>>>(); val messages = mutableListOf<String>()
        // Errors from each matching table are kept so that, when none succeed, the first one
        // explains why the group is unavailable.
        for (t in xdf.tables.filter { limiterKind(it) == kind }) try { found += t to limiterCells(bin, t, kind) } catch (e: PremiumTuneException) { messages += e.message ?: "" }
        if (found.size == 1) LimiterGroup(key, title, true, cells = found[0].second, table = found[0].first)
        else if (found.size > 1) LimiterGroup(key, title, false, reason = "พบตารางรอบซ้ำ จึงยังเลือกตำแหน่งที่ถูกต้องไม่ได้")
        else LimiterGroup(key, title, false, reason = messages.firstOrNull() ?: "ไม่พบตารางรอบชนิดนี้ใน XDF")
    }
    if (groups.any { !it.available }) return groups
    val fuelAddresses = groups[0].cells.values.flatMap { cell -> (cell.offset until cell.offset + cell.bits / 8).toList() }.toSet()
    val ignitionAddresses = groups[1].cells.values.flatMap { cell -> (cell.offset until cell.offset + cell.bits / 8).toList() }.toSet()
    // If the fuel-cut and ignition-cut cells share any byte, both groups are disabled, because
    // editing one would silently change the other.
    if (fuelAddresses.intersect(ignitionAddresses).isNotEmpty()) return groups.map { it.copy(available = false, reason = "ตำแหน่งตัดน้ำมันและตัดไฟซ้อนกันใน XDF", cells = emptyMap()) }
    return groups
}

/**
 * Commas are stripped before parsing, so "9,500" reads as 9500.0. Zero, negative and non-finite
 * values are rejected.
 */
private fun parseRpm(text: String, title: String): Double {
    val value = text.trim().replace(",", "").toDoubleOrNull() ?: fail("$title: กรุณากรอก RPM เป็นตัวเลข")
    if (value.isInfinite() || value.isNaN() || value <= 0) fail("$title: RPM ต้องเป็นตัวเลขมากกว่า 0")
    return value
}

/**
 * Encodes the target and decodes it back through rpmValue. The stored RPM must lie within 0.5 of
 * the request and the raw value must fit the cell width. The actual stored RPM is returned for the
 * summary and the Low/High check.
 */
private fun encodeRpm(cell: LimiterCell, target: Double, title: String): Pair<ByteArray, Double> {
    val raw = encodeRaw(cell.formula, target, cell.bits)
    val actual = rpmValue(raw, cell.formula)
    if (raw !in 0 until (1L shl cell.bits) || actual.isInfinite() || actual.isNaN() || abs(actual - target) > .5) fail("$title: สูตรหรือขนาดข้อมูลเก็บ RPM นี้ไม่ได้ตรงค่า")
    return rawBytes(raw, cell.bits, cell.little) to actual
}

/**
 * Sets the last point of every addressed RPM axis used by a 2-D fuel table to target. It returns
 * byte edits only where the bytes differ from the bin.
 */
private fun planRpmTail(bin: ByteArray, xdf: XdfFile, target: Double): List<ByteChange> {
    val edits = linkedMapOf<Int, ByteArray>()
    for (fuel in xdf.tables) {
        val s = fuel.title.lowercase()
        if (fuel.rows <= 1 || fuel.columns <= 1 || (listOf("fuel", "น้ำมัน", "tps vs rpm").none(s::contains) ||
                Regex("\\b(?:cut|limit|limiter|eot|iat|ect|afr|soi|sensor)\\b").containsMatchIn(s))) continue
        for (axis in listOfNotNull(fuel.xAxis, fuel.yAxis)) {
            if (!axis.hasAddress) continue
            // An axis counts only if a 1-D table titled as RPM sits at the same address. Its
            // formula and data layout are used to read and write the axis.
            val t = xdf.tables.firstOrNull { it.address == axis.address && minOf(it.rows, it.columns) == 1 && Regex("\\brpm\\b|รอบเครื่อง", RegexOption.IGNORE_CASE).containsMatchIn(it.title) } ?: continue
            val count = axis.count
            if (count < 2 || count != t.rows * t.columns) fail("จำนวนจุดแกน RPM ไม่ตรงกับตารางอ้างอิง")
            if (t.elementSizeBits !in listOf(8, 16, 32) || t.signed || t.floatingPoint) fail("รูปแบบแกน RPM นี้ยังไม่รองรับการปรับอัตโนมัติ")
            val bytes = t.elementSizeBits / 8
            // The stride comes from the minor direction for a single-column table and from the
            // major direction otherwise. It is never smaller than one element. For example, a
            // 16-bit axis with 16 points at 0x1000 and no stride has its tail at 0x1000 + 15×2 =
            // 0x101E.
            val stride = if (t.columns == 1) t.minorStrideBits else t.majorStrideBits
            val step = if (stride > 0) maxOf(bytes, stride / 8) else bytes
            val tailOffset = t.address + (count - 1) * step
            if (t.address < 0 || tailOffset + bytes > bin.size) fail("แกน RPM อยู่นอกไฟล์ BIN")
            val values = (0 until count).map { decode(t.formula, readRaw(bin, t.address + it * step, t.elementSizeBits, t.littleEndian), t.decimals) }
            // The existing axis must rise strictly. Otherwise "the last point" is not the top RPM.
            if (values.any { it.isInfinite() || it.isNaN() } || values.zipWithNext().any { it.first >= it.second })
                fail("แกน RPM เดิมไม่ได้เรียงจากน้อยไปมาก จึงยังปรับท้ายแกนอัตโนมัติไม่ได้")
            val raw = encodeRaw(t.formula, target, t.elementSizeBits)
            val actual = FormulaEvaluator.evaluate(t.formula, raw.toDouble())
            if (raw !in 0 until (1L shl t.elementSizeBits) || abs(actual - target) > .5) fail("แกน RPM ไม่สามารถเก็บรอบที่กำหนดได้ตรงค่า")
            // The new tail must stay above the second-to-last point, or the axis would stop
            // rising.
            if (actual <= values[count - 2]) fail("รอบท้ายแกนต้องมากกว่าจุดก่อนหน้า ${String.format("%.0f", values[count - 2])} RPM")
            val bytesOut = rawBytes(raw, t.elementSizeBits, t.littleEndian)
            // Several fuel tables can share one axis, so the same tail offset may be visited
            // twice. Each visit must produce identical bytes.
            val old = edits[tailOffset]; if (old != null && !old.contentEquals(bytesOut)) fail("สูตรของแกน RPM ที่ใช้ร่วมกันไม่ตรงกัน")
            edits[tailOffset] = bytesOut
        }
    }
    if (edits.isEmpty()) fail("ไม่พบแกน RPM ที่อ้างอิงกับตารางน้ำมันใน XDF นี้")
    return edits.mapNotNull { (offset, bytes) -> ByteArray(bytes.size) { bin[offset + it] }.let { old -> if (!old.contentEquals(bytes)) ByteChange(offset, old, bytes) else null } }
}

/**
 * Turns user RPM text, keyed "auto.low"/"auto.high" or "<group>.<role>", into byte edits plus
 * summary lines. Blank entries are ignored, and an input with nothing filled in changes nothing.
 */
fun planPremiumLimiters(bin: ByteArray, xdf: XdfFile, groups: List<LimiterGroup>, requested: Map<String, String>): Pair<List<ByteChange>, List<String>> {
    val clean = requested.filterValues { it.isNotBlank() }
    if (clean.isEmpty()) return emptyList<ByteChange>() to emptyList()
    val changes = mutableListOf<ByteChange>(); val summary = mutableListOf<String>()
    val auto = groups.find { it.key == "auto" }
    // When an automatic group exists, the same requested Low/High values go to all five pairs, and
    // the gear keys are never read.
    if (auto != null) {
        if (!auto.available) fail("${auto.title}: ${auto.reason}")
        val inputs = listOf("low", "high").mapNotNull { role -> clean["auto.$role"]?.let { role to parseRpm(it, "รอบตัดรถออโต") } }.toMap()
        for ((index, pair) in auto.pairs.withIndex()) {
            val current = pair.mapValues { it.value.current }.toMutableMap()
            for ((role, target) in inputs) {
                val cell = pair.getValue(role)
                val (bytes, actual) = encodeRpm(cell, target, "รอบตัดตัวที่ ${index + 1}")
                current[role] = actual
                if (!bytes.contentEquals(cell.old)) changes += ByteChange(cell.offset, cell.old, bytes)
            }
            // Low must stay below High for each pair after encoding. Values that were not
            // requested keep their current RPM in this comparison.
            if (current.getValue("low") >= current.getValue("high")) fail("รอบตัดตัวที่ ${index + 1}: Low ต้องน้อยกว่า High")
        }
        if (changes.isNotEmpty()) summary += "ปลดรอบทั้ง 5 ตัวเท่ากัน: ${inputs.entries.joinToString(" / ") { "${it.key.replaceFirstChar { c -> c.uppercase() }} ${String.format("%,.0f", it.value)}" }} RPM"
        return changes to summary
    }
    var fuelHigh: Double? = null
    for ((key, text) in clean) {
        val parts = key.split('.'); val group = parts[0]; val role = parts.getOrElse(1) { "" }
        // A key whose group is not among the supplied groups fails immediately, including "auto.*"
        // keys when no automatic group was built.
        val g = groups.find { it.key == group } ?: fail("ไม่รู้จักช่องรอบที่ต้องการแก้")
        val cell = g.cells[role]; if (!g.available || cell == null) fail("${g.title}: ${g.reason.ifBlank { "ไม่พบช่องรอบนี้" }}")
        val rpm = parseRpm(text, g.title)
        val (bytes, actual) = encodeRpm(cell, rpm, g.title)
        if (!bytes.contentEquals(cell.old)) {
            changes += ByteChange(cell.offset, cell.old, bytes)
            summary += "${g.title} ${role.replaceFirstChar { it.uppercase() }}: ${String.format("%,.0f", cell.current)} → ${String.format("%,.0f", actual)} RPM"
            // Only a Fuel High change that actually alters bytes triggers the RPM-axis tail edit.
            if (key == "fuel.high") fuelHigh = rpm
        }
    }
    // Low < High is checked per group, with the requested values laid over the current ones. For
    // example, raising only Low to 10000 against a current High of 9500 fails.
    for (group in groups) {
        val prefix = "${group.key}."; if (clean.keys.none { it.startsWith(prefix) }) continue
        val current = group.cells.mapValues { it.value.current }.toMutableMap()
        clean.filterKeys { it.startsWith(prefix) }.forEach { (key, value) -> current[key.substringAfter('.')] = parseRpm(value, group.title) }
        val low = current["low"]; val high = current["high"]
        if (low != null && high != null && low >= high) fail("${group.title}: Low ต้องน้อยกว่า High")
    }
    if (fuelHigh != null) {
        // The fuel High RPM also becomes the top point of every fuel RPM axis that planRpmTail can
        // find.
        val tail = planRpmTail(bin, xdf, fuelHigh)
        changes += tail
        summary += "RPM ท้ายแกนน้ำมัน: ${String.format("%,.0f", fuelHigh)} RPM (${tail.size} จุดที่เปลี่ยน)"
    }
    return changes to summary
}
/**
 * Runs map planning and limiter planning against the same unmodified bin, then checks the combined
 * edits before returning them as one PremiumPlan.
 */
fun planPremium(
    bin: ByteArray,
    xdf: XdfFile,
    selection: PremiumSelection,
    profile: PremiumProfile,
    limiterInput: Map<String, String>,
): PremiumPlan {
    val maps = planPremiumMaps(bin, selection, profile)
    val limiters = planPremiumLimiters(bin, xdf, premiumLimiters(bin, xdf, selection.vehicle), limiterInput)
    // Every byte of every selected table cell is protected, even cells the profile left unchanged.
    val protected = selection.targets.flatMap { target -> (0 until target.table.rows).flatMap { row -> (0 until target.table.columns).flatMap { col -> val o = target.table.cellOffset(row, col); (o until o + target.table.elementSizeBits / 8).toList() } } }.toSet()
    val used = mutableSetOf<Int>()
    // No two edits may touch the same byte. Edits inside the map plan already cannot overlap, so
    // this mainly catches limiter or axis-tail bytes colliding with map edits or with each other.
    for (change in maps.first + limiters.first) {
        if (change.old.size != change.new.size || change.old.isEmpty()) fail("ขนาดข้อมูลจูนไม่ตรงกัน")
        val offsets = change.offset until change.offset + change.old.size
        if (offsets.any(used::contains)) fail("ตำแหน่งรอบหรือแกน RPM ซ้อนกับข้อมูลที่จะจูน")
        used += offsets
    }
    // Limiter and axis edits must stay clear of the selected tables entirely. This catches
    // overlaps that the used-byte check misses when a map cell produced no change.
    if (limiters.first.any { change -> (change.offset until change.offset + change.old.size).any(protected::contains) }) fail("ตำแหน่งรอบหรือแกน RPM ซ้อนกับตารางน้ำมัน/ไฟ")
    return PremiumPlan(maps.first + limiters.first, maps.second, limiters.second)
}

/**
 * Either all edits are applied or none are. Every change is first checked against the expected
 * bytes (old going forward, new in reverse), and only then written. It returns false when the bin
 * does not match, for example when a plan is applied twice.
 */
fun applyByteChanges(bin: ByteArray, changes: List<ByteChange>, reverse: Boolean = false): Boolean {
    for (change in changes) {
        val expected = if (reverse) change.new else change.old
        if (!bin.copyOfRange(change.offset, change.offset + change.old.size).contentEquals(expected)) return false
    }
    for (change in changes) (if (reverse) change.old else change.new).copyInto(bin, change.offset)
    return true
}

/**
 * 49152 and 65536 equal 0xC000 and 0x10000, the same sizes that compactMapLabel and
 * premiumPairedTables treat as gear ECUs.
 */
private fun isGearEcu(binSize: Int): Boolean = binSize == 49152 || binSize == 65536
