/*
 * Sends the single command line that ends the OTA transfer.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.finishEspOta() {
    sendLine("action=finish_ota")
}
