/*
 * Sends the OTA start command line, carrying the firmware length in bytes.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.startEspOta(firmware: ByteArray) {
    sendLine("action=start_ota,size=${firmware.size}")
}
