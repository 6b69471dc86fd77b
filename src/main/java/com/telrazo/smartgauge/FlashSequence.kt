/*
 * The ECU steps behind flashBin and the flash-count read, sent over the service's raw exchange
 * with KeihinProtocol's frames in their declared order: wake and identify (CMD_WAKE, CMD_INIT),
 * the two preparation frames, the boot steps (check, enter, confirm, key, security), erase and
 * start-write, one write packet per non-blank 128-byte chunk, then commit and the closing steps.
 * A Shindengen image goes through ShindengenRawSender with its own reply timeouts and is written
 * from shindengenWriteStartOffset on. Any step that is not answered as expected throws, with the
 * step in the message.
 */
package com.telrazo.smartgauge

private typealias RawSend = suspend (cmd: ByteArray, timeoutMs: Long, label: String) -> ByteArray?

/** The raw exchange, or for a Shindengen ECU the same through ShindengenComm and its timing. */
private fun BluetoothService.rawSender(shindengen: Boolean): RawSend {
    if (!shindengen) return { cmd, timeoutMs, label -> sendRawAndGetResponse(cmd, timeoutMs, label) }
    val comm: ShindengenComm = ShindengenRawSender(this)
    return { cmd, _, label -> comm.sendRaw(cmd, shindengenReplyTimeoutMs(cmd), label) }
}

/** Wakes the ECU and asks its id; an anonymous recovery reply is remembered for detectRecoveryMode. */
private suspend fun BluetoothService.wakeEcu(send: RawSend, prefix: String) {
    val wake = send(KeihinProtocol.CMD_WAKE, 300, "${prefix}_WAKE")
    val init = send(KeihinProtocol.CMD_INIT, 1000, "${prefix}_INIT")
    if (isAnonymousRecoveryReply(wake) || isAnonymousRecoveryReply(init)) recoveryReplySeen = true
}

internal suspend fun BluetoothService.writeFlashImage(bin: ByteArray, protocol: String, recovery: Boolean, fastWrite: Boolean) {
    val image = KeihinProtocol(bin)
    val (startAddress, _) = image.prepareForWrite()
    val shindengen = protocol == "shindengen"
    val send = rawSender(shindengen)
    suspend fun step(cmd: ByteArray, label: String, timeoutMs: Long = 1000, ok: (ByteArray) -> Boolean) {
        val reply = send(cmd, timeoutMs, label)
        check(reply != null && ok(reply)) { "ขั้น $label ECU ไม่ตอบรับ" }
    }

    // An ECU in recovery already sits in its boot program, so waking and preparing are skipped.
    if (!recovery) {
        _flashStatus.value = "ปลุก ECU"
        wakeEcu(send, "FL")
        step(KeihinProtocol.CMD_PRE1, "PRE1", ok = image::isSuccessResponse)
        step(KeihinProtocol.CMD_PRE2, "PRE2", ok = image::isSuccessResponse)
    }
    _flashStatus.value = "เข้าโหมดอัด"
    step(KeihinProtocol.CMD_CHECK, "CHECK", ok = KeihinProtocol::isStatusOk)
    step(KeihinProtocol.CMD_ENTER, "ENTER", ok = KeihinProtocol::isStatusOk)
    step(KeihinProtocol.CMD_CONFIRM, "CONFIRM", ok = KeihinProtocol::isStatusOk)
    step(KeihinProtocol.CMD_SEND_KEY, "KEY", ok = KeihinProtocol::isStatusOk)
    step(KeihinProtocol.CMD_SECURITY, "SECURITY", ok = KeihinProtocol::isStatusOk)
    _flashStatus.value = "ลบข้อมูลเดิม"
    step(KeihinProtocol.CMD_ERASE, "ERASE", 15_000, KeihinProtocol::isStatusOk)
    step(KeihinProtocol.CMD_START_WR, "START_WR", ok = KeihinProtocol::isStatusOk)

    val baud = setBaud
    val fast = baud != null && !shindengen &&
        KeihinFastWrite.shouldNegotiate(fastWrite, recovery, bin.size, confirmedEcuFlashProtocol()) &&
        KeihinFastWrite.negotiate(baud, { sendKeihinFastBaud() }, { sendKeihinBaudProbe(it) }, ::awaitKeihinBaudSettle) == 62500
    try {
        val total = (bin.size + image.chunkSize - 1) / image.chunkSize
        val first = if (shindengen) shindengenWriteStartOffset(bin) / image.chunkSize else 0
        val chunks = (first until total).filterNot(image::isBlankChunk)
        // Each packet names the next chunk that will be written; the last one names none (0),
        // and the ECU answers it with the finalize status.
        chunks.forEachIndexed { n, index ->
            val packet = image.createWritePacket(index, (chunks.getOrNull(n + 1) ?: total) - index, total, startAddress)
            var reply = send(packet, 1000, "W$index")
            var resends = 0
            while (reply != null && KeihinProtocol.isResendRequest(reply) && resends++ < 3) reply = send(packet, 1000, "W$index")
            val last = n == chunks.lastIndex
            check(reply != null && KeihinProtocol.isWriteAck(reply) &&
                if (last) KeihinProtocol.isFinalizeOk(reply) else KeihinProtocol.isStatusOk(reply)) {
                "บล็อก ${n + 1}/${chunks.size} ECU ไม่ตอบรับ"
            }
            _updateProgress.value = (n + 1f) / chunks.size
            _flashStatus.value = "เขียนบล็อก ${n + 1}/${chunks.size}" + if (fast) " • 62500" else ""
        }
    } finally {
        if (fast) baud?.invoke(10400)
    }

    _flashStatus.value = "ยืนยันข้อมูล"
    step(KeihinProtocol.CMD_H8C_COMMIT, "COMMIT", 5_000, KeihinProtocol::isStatusOk)
    for ((cmd, label) in listOf(KeihinProtocol.CMD_POST_08 to "POST_08", KeihinProtocol.CMD_POST_09 to "POST_09",
        KeihinProtocol.CMD_POST_0A to "POST_0A", KeihinProtocol.CMD_POST_0C to "POST_0C", KeihinProtocol.CMD_POST_0D to "POST_0D")) {
        step(cmd, label, ok = image::isSuccessResponse)
    }
    _updateProgress.value = 1f
}

/** Wakes the ECU and reads its flash counter: the data bytes of the CMD_FLASH_CNT reply. */
suspend fun BluetoothService.counterRead(useShindengenHandshake: Boolean): Int? {
    val send = rawSender(useShindengenHandshake)
    wakeEcu(send, "CNT")
    val reply = send(KeihinProtocol.CMD_FLASH_CNT, 1000, "FLASH_CNT") ?: return null
    val data = reply.copyOfRange(3, reply.size - 1)
    if (data.isEmpty() || data.size > 3) return null
    return data.fold(0) { count, byte -> (count shl 8) or (byte.toInt() and 0xFF) }
}

/** The flash count read for the ECU that is connected now; null when it was read from another. */
fun BluetoothService.currentVehicleFlashCount(): Int? =
    flashCountState.value.count?.takeIf { counterExpectedId?.contentEquals(currentEcuId) == true }

fun BluetoothService.confirmedEcuFlashProtocol(): String? = currentEcuId?.let(EcmIdLookup::flashProtocol)

/** A Shindengen image carries its start marker at 0xA000. */
fun BluetoothService.isShindengenBin(bin: ByteArray): Boolean = shindengenWriteStartOffset(bin) == 0xA000

/** The connected ECU's protocol when it is known, else the one the file shows. */
fun BluetoothService.detectedFlashProtocol(bin: ByteArray): String =
    confirmedEcuFlashProtocol() ?: if (isShindengenBin(bin)) "shindengen" else "keihin"
