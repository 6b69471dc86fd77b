/*
 * Turns a JSON status object into a LiveModeReading: it tries a raw byte under several keys, then
 * numeric mode text, then a byte estimated from ltf, then a zero fallback. The source field names
 * the path that produced the result.
 */
package com.telrazo.smartgauge

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

private val rawModeKeys = listOf("mode_raw", "raw_mode", "mod", "ecu_mode_raw", "modeRaw")

fun modeValueFromRaw(raw: Int): Int {
    // Raw byte anchors mapped to mode values; the nearest anchor wins, the first one on ties.
    val anchors = listOf(0 to 0, 91 to 4, 96 to 3, 102 to 2, 128 to 1, 135 to 0)
    // Raw 100 is nearest to 102, giving 2. Raw 99 ties 96 and 102; 96 comes first, giving 3.
    return anchors.minBy { abs(raw.coerceIn(0, 255) - it.first) }.second
}

fun liveModeReading(json: JSONObject): LiveModeReading {
    // Absent or null keys become -1, so the range check below skips them.
    val rawValues = rawModeKeys.associateWith { key ->
        if (json.has(key) && !json.isNull(key)) json.optInt(key, -1) else -1
    }
    return liveModeReading(
        modeTextInput = json.optString("mode", ""),
        rawValues = rawValues,
        ltf = json.optDouble("ltf", Double.NaN)
    )
}

fun liveModeReading(modeTextInput: String, rawValues: Map<String, Int>, ltf: Double): LiveModeReading {
    // Keys are tried in list order, and the first in-range value wins.
    for (key in rawModeKeys) {
        val raw = rawValues[key] ?: -1
        if (raw in 0..255) return LiveModeReading(modeValueFromRaw(raw), raw, key)
    }

    val text = modeTextInput.trim()
    val explicit = text.toIntOrNull()
    if (explicit != null) {
        // Text above 4 is read as a raw byte.
        if (explicit > 4) return LiveModeReading(modeValueFromRaw(explicit), explicit, "mode-raw")
        if (explicit != 0) return LiveModeReading(explicit.coerceIn(0, 4), null, "mode")
    }

    // Without a usable mode, derive a raw byte from the ltf ratio.
    if ((text.isBlank() || text == "0" || text.equals("unknown", ignoreCase = true)) && !ltf.isInfinite() && !ltf.isNaN() && ltf in 0.6..1.08) {
        // ltf 1.0 gives raw 128, which maps to mode 1.
        val raw = (ltf * 128.255).roundToInt().coerceIn(0, 255)
        return LiveModeReading(modeValueFromRaw(raw), raw, "ltf-compat")
    }

    // Only blank, zero or non-numeric text reaches here, so the value is always 0.
    return LiveModeReading(text.toIntOrNull()?.coerceIn(0, 4) ?: 0, null, "fallback")
}
