package com.telrazo.smartgauge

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
    private val bluetoothService by lazy { BluetoothService(applicationContext, viewModel) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        licenseManager = LicenseManager(applicationContext)
        licenseManager.start()
        setContent {
            AndroidbtappTheme {
                var splash by rememberSaveable { mutableStateOf(true) }
                if (splash) {
                    StartupSplash(onTimeout = { splash = false })
                } else {
                    LicenseGate(licenseManager) { MainScreen(viewModel, bluetoothService) }
                }
            }
        }
    }
}
