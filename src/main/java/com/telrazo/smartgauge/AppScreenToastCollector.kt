/*
 * Shows every string emitted by a collected flow as a long Android toast, using the stored
 * context.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class AppScreenToastCollector(
    private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
