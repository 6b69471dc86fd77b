/*
 * Checks and decodes direct ECU live-data frames and AFR replies, and times reconnect retries.
 * Matching runs in two layers: directLiveResponseMatches checks the 0x02/0x71 header and mode byte
 * for known live commands, and rawResponseMatchesRequest adds a subject check for 0x7B–0x7D
 * requests. parseDirectLive picks a byte layout by profile and keeps a sample only if
 * isPlausibleDirectLive accepts it.
 */
package com.telrazo.smartgauge

internal const val DIRECT_ECU_SEARCH_ATTEMPTS = 5

/**
 * Starts at 700 ms and adds 250 ms per round, capped at 2500 ms. Round 1 gives 700, round 3 gives
 * 1200, and round 9 would reach 2700, so it returns 2500. Rounds below 1 count as 1.
 */
internal fun automaticBikeReconnectDelayMs(round: Int): Long =
    (700L + (round.coerceAtLeast(1) - 1) * 250L).coerceAtMost(2_500L)

/**
 * True only for a one- or two-byte frame that starts with 0x60 or 0xFC and answers one of the
 * listed wake or init commands.
 */
internal fun shouldDeferShortConnectMarker(command: ByteArray?, frame: ByteArray): Boolean =
    command != null && frame.isNotEmpty() && frame.size <= 2 &&
        (command.contentEquals(KeihinProtocol.CMD_WAKE) ||
            command.contentEquals(KeihinProtocol.CMD_INIT) ||
            command.contentEquals(byteArrayOf()) ||
            command.contentEquals(byteArrayOf())) &&
        (frame[0].toInt() and 0xFF) in setOf(0x60, 0xFC)

/**
 * A null command, one under four bytes, or one that is not a known profile command accepts any
 * frame. A known command needs a frame of at least five bytes with 0x02 first, 0x71 third, and a
 * fourth byte echoing the command's fourth.
 */
internal fun directLiveResponseMatches(command: ByteArray?, frame: ByteArray): Boolean {
    if (command == null || command.size < 4) return true
    val known = DirectLiveProfile.entries.any { command.contentEquals(it.command) } ||
        command.contentEquals(DirectLiveProfile.AFR)
    if (!known) return true
    val mode = command[3]
    return frame.size >= 5 && (frame[0].toInt() and 0xFF) == 0x02 &&
        (frame[2].toInt() and 0xFF) == 0x71 && frame[3] == mode
}

internal fun rawResponseMatchesRequest(command: ByteArray?, frame: ByteArray): Boolean {
    if (!directLiveResponseMatches(command, frame)) return false
    if (command == null || command.size < 4) return true
    // Commands starting 0x7B, 0x7C or 0x7D expect a frame starting 0x0B, 0x0C or 0x0D, with its
    // third byte echoing the command's fourth. Any other command passes.
    val frameSubject = when (command[0].toInt() and 0xFF) {
        0x7B -> 0x0B
        0x7C -> 0x0C
        0x7D -> 0x0D
        else -> return true
    }
    return frame.size >= 4 && (frame[0].toInt() and 0xFF) == frameSubject &&
        frame[2] == command[3]
}

/**
 * Any non-finite or out-of-range field rejects the whole sample, e.g. rpm 16001 or battery 7.9.
 */
internal fun isPlausibleDirectLive(sample: DirectLiveSample): Boolean =
    sample.rpm in 0..16_000 && sample.speed in 0..250 && sample.ect in -40..180 &&
        sample.tps.isFinite() && sample.tps in 0f..100f &&
        sample.battery.isFinite() && sample.battery in 8f..18.5f &&
        sample.injector.isFinite() && sample.injector in 0f..100f &&
        sample.ignition.isFinite() && sample.ignition in -64f..63.5f &&
        sample.map.isFinite() && sample.map in 0f..255f

internal fun parseDirectLive(profile: DirectLiveProfile, r: ByteArray): DirectLiveSample? {
    if (!directLiveResponseMatches(profile.command, r)) return null
    // PCX reads up to byte 20, so it needs 21 bytes. Its first value is a big-endian word from
    // bytes 4–5: 0x0C 0x80 gives 3200.
    if (profile == DirectLiveProfile.PCX) {
        if (r.size <= 20) return null
        val sample = DirectLiveSample(
            ((r[4].toInt() and 0xFF) shl 8) or (r[5].toInt() and 0xFF),
            (r[17].toInt() and 0xFF),
            (r[9].toInt() and 0xFF) - 40,
            (r[7].toInt() and 0xFF) / 2f,
            (r[16].toInt() and 0xFF) / 10f,
            (((r[18].toInt() and 0xFF) shl 8) or (r[19].toInt() and 0xFF)) / 250f,
            ((r[20].toInt() and 0xFF) - 128) / 2f,
            (r[13].toInt() and 0xFF).toFloat(),
            0,
        )
        return sample.takeIf(::isPlausibleDirectLive)
    }
    // CRF uses the same offsets as PCX, but divides byte 7 by 16 and fixes two fields at 0. It
    // needs 18 bytes.
    if (profile == DirectLiveProfile.CRF) {
        if (r.size <= 17) return null
        val sample = DirectLiveSample(
            ((r[4].toInt() and 0xFF) shl 8) or (r[5].toInt() and 0xFF),
            (r[17].toInt() and 0xFF),
            (r[9].toInt() and 0xFF) - 40,
            (r[7].toInt() and 0xFF) / 16f,
            (r[16].toInt() and 0xFF) / 10f,
            0f,
            0f,
            (r[13].toInt() and 0xFF).toFloat(),
            0,
        )
        return sample.takeIf(::isPlausibleDirectLive)
    }
    // Other profiles need 18 bytes. Fields past byte 17 fall back to 0 when the frame is shorter.
    if (r.size <= 17) return null
    val speedOffset = (r[9].toInt() and 0xFF) - 40
    // A raw 0xFF in r[9] falls back to r[13].
    val speed = if (speedOffset >= 215 && r.size > 13) (r[13].toInt() and 0xFF) - 40 else speedOffset
    // The word is divided by 4, so 0x0C80 (3200) gives 800.
    val rpm = (((r[4].toInt() and 0xFF) shl 8) or (r[5].toInt() and 0xFF)) shr 2
    val idleValve = if (r.size > 20) r[19].toInt() and 0xFF else 0
    val throttle = r[7].toInt() and 0xFF
    val tpsPercent = throttle * 0.5f
    val battVolts = r[14].toInt() and 0xFF
    val battery = battVolts / 10f
    // This is a big-endian word over 100: 0x04 0xD8 (1240) gives 12.4.
    val battery16 = ((r[15].toInt() and 0xFF) shl 8) or (r[16].toInt() and 0xFF)
    val batteryMilli = battery16 / 100f
    val ignition = (r[17].toInt() and 0xFF) / 10f
    val coolant = if (r.size > 13) (r[13].toInt() and 0xFF) / 10f else 0f
    // Mode is read only from frames of 20 or more bytes whose fourth byte is 0x17. Otherwise it is
    // 0.
    val mode = if (r.size > 19 && (r[3].toInt() and 0xFF) == 0x17) modeValueFromRaw(r[18].toInt() and 0xFF) else 0
    val sample = DirectLiveSample(rpm, idleValve, speed, tpsPercent, battery, batteryMilli, ignition, coolant, mode)
    return sample.takeIf(::isPlausibleDirectLive)
}

internal fun isValidLiveFrame(profile: DirectLiveProfile, r: ByteArray?): Boolean {
    if (r == null) return false
    val expected = if (profile == DirectLiveProfile.PCX) 22 else 18
    // Byte 1 must equal the frame length, and all bytes must sum to 0 modulo 256.
    return r.size >= expected && r[0].toInt() == 2 && (r[1].toInt() and 0xFF) == r.size &&
        r[2].toInt() == 0x71 && r[3] == profile.command[3] && r.sumOf { it.toInt() and 0xFF } and 0xFF == 0
}

internal fun parseDirectAfr(frame: ByteArray?): Float? {
    if (frame == null || frame.size <= 4 || !directLiveResponseMatches(DirectLiveProfile.AFR, frame)) return null
    // The value falls linearly from 20: raw 28 gives about 15.0, and raw 255 clamps to 8.
    return (20f - (frame[4].toInt() and 0xFF) * 0.17857f).coerceIn(8f, 20f)
}
