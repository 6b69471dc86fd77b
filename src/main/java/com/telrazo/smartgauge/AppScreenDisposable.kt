/*
 * Holds the four controllers handed in at construction and releases them together in dispose.
 */
package com.telrazo.smartgauge

import androidx.compose.runtime.DisposableEffectResult

// Stops the USB, GPS and Bluetooth work when the screen leaves composition.
internal class AppScreenDisposable(
    private val ft232Controller: Ft232UsbController,
    private val gpsService: GpsService,
    private val scanner: BluetoothScanner,
    private val bluetoothService: BluetoothService) : DisposableEffectResult {
    /**
     * The stops run in the listed order; if one throws, the calls after it are not reached.
     */
    override fun dispose() {
        ft232Controller.stop()
        gpsService.stopTracking()
        scanner.stopScanning()
        bluetoothService.disconnect()
    }
}
