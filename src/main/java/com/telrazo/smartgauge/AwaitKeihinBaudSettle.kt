/*
 * Suspends the caller for the given number of milliseconds without blocking its thread.
 */
package com.telrazo.smartgauge

import kotlinx.coroutines.delay

internal suspend fun awaitKeihinBaudSettle(millis: Long) = delay(millis)
