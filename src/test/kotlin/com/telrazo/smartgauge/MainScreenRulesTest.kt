/*
 * Checks the pure functions behind the GPS speed readout and the performance timer. gpsFixUsable
 * and gpsSpeedValue are probed at their exact boundaries. PerformanceRun is then stepped with
 * GpsSnapshot fixes and distances: each next call either returns the same instance, when nothing
 * changes, or a new run with updated state.
 */
package com.telrazo.smartgauge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the GPS speed and the performance timer. */
class MainScreenRulesTest {
    @Test
    fun gpsFixIsUsableOnlyWhenAccurateAndFresh() {
        // Both limits are inclusive: 50 for the first argument and 5000 for the second pass. 50.5,
        // 5001, negatives and NaN fail.
        assertTrue(gpsFixUsable(50f, 5_000))
        assertTrue(gpsFixUsable(0f, 0))
        assertFalse(gpsFixUsable(50.5f, 0))
        assertFalse(gpsFixUsable(-1f, 0))
        assertFalse(gpsFixUsable(Float.NaN, 0))
        assertFalse(gpsFixUsable(5f, 5_001))
        assertFalse(gpsFixUsable(5f, -1))
    }

    @Test
    fun gpsSpeedIsRoundedKmhWithinRange() {
        // Metres per second are multiplied by 3.6 and rounded: 10 gives 36. The range check uses
        // the unrounded value. 83.333336 gives 300.000001 and is kept as 300, while 83.34 gives
        // 300.02 and is rejected even though it would round to 300.
        assertEquals(36, gpsSpeedValue(10f))
        assertEquals(0, gpsSpeedValue(0f))
        assertEquals(300, gpsSpeedValue(83.333336f))
        assertNull(gpsSpeedValue(83.34f))
        assertNull(gpsSpeedValue(-0.1f))
        assertNull(gpsSpeedValue(Float.NaN))
        assertNull(gpsSpeedValue(Float.POSITIVE_INFINITY))
    }

    /**
     * Only the speed and the timestamp vary between fixes; the two middle fields are fixed at 0
     * and 4.
     */
    private fun fix(kmh: Int, atMs: Long) = GpsSnapshot(kmh, 0, 4, atMs)

    @Test
    fun runStartsOnlyWhenReadyAndLaunched() {
        val idle = PerformanceRun()
        // assertSame shows that an unchanged run is returned as the same object. An idle run
        // ignores even 80 km/h, and a ready run ignores 4 km/h but starts at 5, recording the
        // start time and the first top speed.
        assertSame(idle, idle.next(fix(80, 1_000), 0f))
        val ready = PerformanceRun(ready = true)
        assertSame(ready, ready.next(fix(4, 1_000), 0f))
        val run = ready.next(fix(5, 2_000), 0f)
        assertTrue(run.running)
        assertFalse(run.ready)
        assertEquals(2_000, run.startMs)
        assertEquals(5, run.topSpeed)
    }

    @Test
    fun splitsAreTakenTheFirstTimeEachIsReached() {
        var run = PerformanceRun(ready = true).next(fix(10, 10_000), 0f)
        // split60 is 13,500 − 10,000 = 3,500 ms. The dip to 58 km/h does not reset it, and
        // split100 becomes 16,250 − 10,000 = 6,250.
        run = run.next(fix(62, 13_500), 60f)
        assertEquals(3_500L, run.split60)
        assertNull(run.split100)
        run = run.next(fix(58, 14_000), 90f).next(fix(100, 16_250), 250f)
        assertEquals(3_500L, run.split60)
        assertEquals(6_250L, run.split100)
        assertNull(run.split402)
        // The 402 m split is taken from the distance argument and not from speed: 18,000 − 10,000
        // = 8,000 ms, at 90 km/h. elapsedMs then runs to 9,000, and topSpeed keeps the highest
        // value, 120.
        run = run.next(fix(90, 18_000), 402f).next(fix(120, 19_000), 450f)
        assertEquals(8_000L, run.split402)
        assertEquals(9_000, run.elapsedMs)
        assertEquals(120, run.topSpeed)
    }
}
