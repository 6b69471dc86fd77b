/*
 * Starts licence checking and FT232 cable watching, tries a Bluetooth auto-connect, then shows a
 * splash screen that gives way to the licence gate around MainScreen. The view model is shared by
 * the Bluetooth service and the screen.
 */
package com.telrazo.smartgauge

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme

class MainActivity : ComponentActivity() {
    lateinit var licenseManager: LicenseManager
        private set
    private val viewModel: MainViewModel by viewModels()
    /**
     * Lazy, so it is built on first use; starting ft232Controller binds its callbacks to this
     * service, which builds it.
     */
    private val bluetoothService by lazy { BluetoothService(applicationContext, viewModel) }
    private val ft232Controller by lazy {
        Ft232UsbController(applicationContext, bluetoothService::attachFt232, bluetoothService::disconnect, bluetoothService::message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before setContent, because LicenseGate reads it and an unset lateinit
        // throws.
        licenseManager = LicenseManager(applicationContext)
        licenseManager.start()
        ft232Controller.start()
        // Before Android 12 no BLUETOOTH_CONNECT grant exists, so auto-connect always runs; from
        // 12 on, only when already granted, since nothing requests it here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        ) bluetoothService.autoConnect()
        setContent {
            AndroidbtappTheme {
                // Saveable, so a rotation keeps the splash dismissed.
                var splash by rememberSaveable { mutableStateOf(true) }
                if (splash) {
                    StartupSplash(onTimeout = { splash = false })
                } else {
                    LicenseGate(licenseManager) { MainScreen(viewModel, bluetoothService, ft232Controller) }
                }
            }
        }
    }
}
