/*
 * The address of the Bluetooth Classic (SPP) device the service is connected to, or null.
 */
package com.telrazo.smartgauge

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BtClassicConnection {
    internal val _addrFlow = MutableStateFlow<String?>(null)
    val addrFlow: StateFlow<String?> = _addrFlow.asStateFlow()
}
