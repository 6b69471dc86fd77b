/*
 * Runs the service's shared data listener on an FT232 session's input stream.
 */
package com.telrazo.smartgauge

internal suspend fun BluetoothService.listenToFt232(session: Ft232Session) = listenForData(session.input)
