/*
 * Turns XDF storage attributes into XdfStorageDefaults. xdfStorageDefaults reads separate size,
 * order, sign and float values, while xdfStorageType applies a type-flags value or keeps the
 * defaults. Both end in the same 8, 16 or 32 bit check.
 */
package com.telrazo.smartgauge

private fun xdfStorageNumber(value: String): Int {
    val text = value.trim()
    // Accepts "0x"-prefixed hex or plain decimal; any other text makes toInt throw
    // NumberFormatException.
    return if (text.startsWith("0x", ignoreCase = true)) text.drop(2).toInt(16) else text.toInt()
}

fun xdfStorageType(
    typeFlags: String?,
    defaults: XdfStorageDefaults,
    bits: Int = defaults.elementSizeBits
): XdfStorageDefaults {
    val resolved = if (typeFlags == null) {
        defaults.copy(elementSizeBits = bits)
    } else {
        val flags = xdfStorageNumber(typeFlags)
        // Only the low three bits are defined: 1 means signed, 2 little endian and 4 floating
        // point. So "0x5" gives a signed float that is not little endian, and 8 or higher is
        // rejected. The flags replace the defaults entirely.
        if ((flags and 7.inv()) != 0) throw IllegalArgumentException("XDF: ยังไม่รองรับ typeflags $typeFlags")
        XdfStorageDefaults(
            elementSizeBits = bits,
            littleEndian = flags and 0x2 != 0,
            signed = flags and 0x1 != 0,
            floatingPoint = flags and 0x4 != 0
        )
    }
    if (resolved.elementSizeBits !in listOf(8, 16, 32)) {
        throw IllegalArgumentException("XDF: ยังไม่รองรับข้อมูล ${resolved.elementSizeBits} บิต")
    }
    return resolved
}

fun xdfStorageDefaults(bits: String?, lsbFirst: String?, signed: String?, floatingPoint: String?): XdfStorageDefaults {
    // Absent attributes mean 8 bits with every flag off, and any flag that is present must be 0 or
    // 1.
    val parsedBits = bits?.let(::xdfStorageNumber) ?: 8
    val parsedLsb = lsbFirst?.let(::xdfStorageNumber) ?: 0
    val parsedSigned = signed?.let(::xdfStorageNumber) ?: 0
    val parsedFloat = floatingPoint?.let(::xdfStorageNumber) ?: 0
    if (parsedLsb !in 0..1 || parsedSigned !in 0..1 || parsedFloat !in 0..1) {
        throw IllegalArgumentException("XDF: ค่าเริ่มต้นชนิดข้อมูลไม่ถูกต้อง")
    }
    return xdfStorageType(
        null,
        XdfStorageDefaults(parsedBits, parsedLsb == 1, parsedSigned == 1, parsedFloat == 1)
    )
}
