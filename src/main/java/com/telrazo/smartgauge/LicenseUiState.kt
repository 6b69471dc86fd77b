/*
 * License screen states: checking, authorized with offline seconds left, or locked with a message.
 */
package com.telrazo.smartgauge

sealed interface LicenseUiState {
    data object Checking : LicenseUiState
    data class Authorized(val offlineRemainingSeconds: Long) : LicenseUiState
    data class Locked(val hwid: String, val savedKey: String, val message: String) : LicenseUiState
}
