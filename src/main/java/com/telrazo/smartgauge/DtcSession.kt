/*
 * The fault-code jobs behind DtcWorkspace's buttons: reading the current and the stored codes page
 * by page with HondaDtcProtocol, and clearing them with a second try after the rearm delay. Both
 * return the text that the screen shows.
 */
package com.telrazo.smartgauge

import kotlinx.coroutines.delay

/** Pages of up to three codes are read until one comes back empty, at most DTC_PAGES a table. */
private const val DTC_PAGES = 8

suspend fun BluetoothService.readDtcText(): String {
    val lines = mutableListOf<String>()
    for ((table, name) in listOf(0 to "โค้ดปัจจุบัน", 1 to "โค้ดสะสม")) {
        val codes = mutableListOf<String>()
        for (page in 0 until DTC_PAGES) {
            val found = HondaDtcProtocol.parsePage(sendRawAndGetResponse(HondaDtcProtocol.queryFrame(table, page), 1000, "DTC_${table}_$page"))
                ?: return "ECU ไม่ตอบการอ่านโค้ด • ตรวจสายและเปิดกุญแจ"
            if (found.isEmpty()) break
            codes += found
        }
        lines += "$name: " + if (codes.isEmpty()) "ไม่พบ" else "${codes.size} รายการ ${codes.joinToString(" ")}"
    }
    return lines.joinToString("\n")
}

suspend fun BluetoothService.clearDtcText(): String {
    for (attempt in 0..1) {
        delay(dtcClearRearmDelayMs(attempt))
        if (HondaDtcProtocol.clearSucceeded(sendRawAndGetResponse(HondaDtcProtocol.clearCommand, 1000, "DTC_CLEAR"))) {
            return "เคลียร์โค้ดสำเร็จ • ปิดแล้วเปิดกุญแจใหม่ก่อนอ่านอีกครั้ง"
        }
    }
    return "เคลียร์โค้ดไม่สำเร็จ • ECU ไม่ยืนยันการล้าง"
}
