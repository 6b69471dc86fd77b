package com.telrazo.smartgauge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme

class MainActivity : ComponentActivity() {
    lateinit var licenseManager: LicenseManager
        private set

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
                    LicenseGate(licenseManager) { }
                }
            }
        }
    }
}
