/*
 * Ties a preference-change listener's registration to this composable's time in the composition.
 */
package com.telrazo.smartgauge

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun CockpitStyleDisposable(
    prefs: SharedPreferences,
    listener: SharedPreferences.OnSharedPreferenceChangeListener
) {
    // Keyed only on prefs, so a new prefs unregisters the old listener before registering again,
    // but a new listener alone is ignored.
    DisposableEffect(prefs) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
