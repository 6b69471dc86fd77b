/*
 * The offline table behind DtcMeaningDialog: standard powertrain codes (SAE J2012) with a short
 * meaning in English and Thai, so a search finds them by code or by a word such as lean, rich or
 * sensor.
 */
package com.telrazo.smartgauge

object HondaDtcDescriptions {
    val meanings: Map<String, String> = mapOf(
        "P0105" to "MAP sensor circuit • วงจรเซนเซอร์แรงดันท่อไอดี",
        "P0107" to "MAP sensor circuit low • เซนเซอร์แรงดันท่อไอดีสัญญาณต่ำ",
        "P0108" to "MAP sensor circuit high • เซนเซอร์แรงดันท่อไอดีสัญญาณสูง",
        "P0110" to "Intake air temperature sensor circuit • วงจรเซนเซอร์อุณหภูมิอากาศ",
        "P0112" to "Intake air temperature sensor circuit low • เซนเซอร์อุณหภูมิอากาศสัญญาณต่ำ",
        "P0113" to "Intake air temperature sensor circuit high • เซนเซอร์อุณหภูมิอากาศสัญญาณสูง",
        "P0115" to "Engine coolant temperature sensor circuit • วงจรเซนเซอร์อุณหภูมิน้ำหล่อเย็น",
        "P0117" to "Engine coolant temperature sensor circuit low • เซนเซอร์อุณหภูมิเครื่องสัญญาณต่ำ",
        "P0118" to "Engine coolant temperature sensor circuit high • เซนเซอร์อุณหภูมิเครื่องสัญญาณสูง",
        "P0120" to "Throttle position sensor circuit • วงจรเซนเซอร์ลิ้นเร่ง",
        "P0122" to "Throttle position sensor circuit low • เซนเซอร์ลิ้นเร่งสัญญาณต่ำ",
        "P0123" to "Throttle position sensor circuit high • เซนเซอร์ลิ้นเร่งสัญญาณสูง",
        "P0130" to "O2 sensor circuit (bank 1 sensor 1) • วงจรเซนเซอร์ออกซิเจน",
        "P0135" to "O2 sensor heater circuit (bank 1 sensor 1) • วงจรฮีตเตอร์เซนเซอร์ออกซิเจน",
        "P0171" to "System too lean (bank 1) • ส่วนผสมบางเกินไป",
        "P0172" to "System too rich (bank 1) • ส่วนผสมหนาเกินไป",
        "P0201" to "Injector circuit (cylinder 1) • วงจรหัวฉีดสูบ 1",
        "P0335" to "Crankshaft position sensor circuit • วงจรเซนเซอร์ตำแหน่งเพลาข้อเหวี่ยง",
        "P0351" to "Ignition coil A circuit • วงจรคอยล์จุดระเบิด",
        "P0500" to "Vehicle speed sensor • เซนเซอร์ความเร็วรถ",
        "P0505" to "Idle control system • ระบบควบคุมรอบเดินเบา",
        "P0560" to "System voltage • แรงดันไฟระบบ",
    )

    /** A typed code in the table's form: spaces and dashes dropped, letters in upper case. */
    fun normalize(query: String): String = query.filterNot { it.isWhitespace() || it == '-' }.uppercase()
}
