/*
 * A function object that binds one file name to the selection callback, so it can be passed and
 * remembered as a no-argument click action.
 */
package com.telrazo.smartgauge

internal class FirmwareSelectAction(
    private val onSelectFirmware: (String) -> Unit,
    private val fileName: String,
) : () -> Unit {
    override fun invoke() {
        onSelectFirmware(fileName)
    }
}
