/*
 * A suspending step that does nothing and returns Unit immediately.
 */
package com.telrazo.smartgauge

private suspend fun noOpEspStep() = Unit
