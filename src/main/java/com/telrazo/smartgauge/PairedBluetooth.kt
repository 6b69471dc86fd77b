/*
 * A paired Bluetooth device as the auto-connect choice sees it.
 */
package com.telrazo.smartgauge

data class PairedBluetooth(val name: String, val address: String)
