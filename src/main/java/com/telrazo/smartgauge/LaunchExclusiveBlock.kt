/*
 * Runs the given suspending block once, directly in the caller's coroutine.
 */
package com.telrazo.smartgauge

private suspend fun launchExclusiveBlock(block: suspend () -> Unit) {
    block()
}
