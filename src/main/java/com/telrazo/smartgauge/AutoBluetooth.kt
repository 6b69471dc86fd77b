/*
 * Picks a paired device automatically: the remembered address wins, compared case-insensitively;
 * otherwise the first device whose name holds one of three substrings, else null.
 */
package com.telrazo.smartgauge

fun selectAutoBluetooth(
    rememberedAddress: String?,
    paired: List<PairedBluetooth>
): PairedBluetooth? {
    // The remembered device takes priority over matching by name.
    paired.firstOrNull {
        // A null remembered address matches nothing, leaving the name search to decide.
        rememberedAddress != null &&
            it.address.equals(rememberedAddress, ignoreCase = true)
    }?.let { return it }

    return paired.firstOrNull {
        it.name.contains("AcmeTuner", ignoreCase = true) ||
            it.name.contains("SmartGauge", ignoreCase = true) ||
            it.name.contains("ESP32", ignoreCase = true)
    }
}
