/*
 * Composes MainScreen inside a bare ComponentActivity, with objects the test builds itself. Each
 * test gets a fresh MainViewModel, a BluetoothService over the application context and an
 * Ft232UsbController wired to the service's attach, disconnect and message callbacks. The cases
 * cover switching modes in landscape and portrait, the style picker and its saved preference,
 * toast events, the GPS performance timer fed by simulated locations, GPS distance accumulation,
 * the gauge grid's values, and clamping of a stored style. Labels are Thai UI text, matched
 * exactly or, for the cockpit, by a content-description substring.
 */
package com.telrazo.smartgauge

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telrazo.smartgauge.ui.theme.AndroidbtappTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, composed behind the licence gate with the objects MainActivity hands it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainScreenTest {
    /**
     * Order 0 registers ComponentActivity with the package manager before the order-1 compose rule
     * tries to launch it.
     */
    @get:Rule(order = 0)
    val registered = TuneFixtures.registerComponentActivity()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val viewModel = MainViewModel()
    private val service = BluetoothService(context, viewModel)
    /**
     * Whether any node carries this description tells whether the cockpit gauge is on screen,
     * which is how the tests tell the dashboard mode apart from the others.
     */
    private val cockpit = hasContentDescription("รอบเครื่อง", substring = true)

    private fun show() = rule.setContent { AndroidbtappTheme { MainScreen(viewModel, service, Ft232UsbController(context, service::attachFt232, service::disconnect, service::message)) } }
    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun click(text: String) = rule.onNode(hasText(text)).performClick()

    @Test
    fun headerSwitchesBetweenTheFourModes() {
        show()
        // The cockpit may appear only after composition settles, so the test polls for it instead
        // of asserting at once.
        rule.waitUntil(5_000) { count(cockpit) > 0 }
        click("ค่าจริง")
        rule.onNodeWithText("ล้างค่าสูงสุด").assertExists()
        // A count of 0 shows the cockpit has left the semantics tree after the header switched
        // mode.
        assertEquals(0, count(cockpit))
        click("รุ่นรถ")
        assertEquals(0, count(hasText("ล้างค่าสูงสุด")))
        click("จูนตาราง")
        assertEquals(0, count(cockpit))
        click("หน้าปัด")
        rule.waitUntil(5_000) { count(cockpit) > 0 }
    }

    /**
     * Method-level qualifiers replace the class's landscape ones, so this case runs the narrow
     * portrait layout with its bottom navigation.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun bottomNavigationAndToolsList() {
        show()
        rule.onNodeWithText("เรือนไมล์").assertExists()
        click("รุ่นรถ")
        assertEquals(0, count(hasText("เรือนไมล์")))
        click("เครื่องมือ")
        rule.onNodeWithText("จับเวลา GPS").assertExists()
        click("ค่าจริง")
        rule.onNodeWithText("ล้างค่าสูงสุด").assertExists()
    }

    @Test
    fun stylePickerChangesAndKeepsTheStyle() {
        show()
        click("1/10  Apex")
        click("3. Track Day")
        rule.onNodeWithText("3/10  Track Day").assertExists()
        click("›")
        rule.onNodeWithText("4/10  Velocity").assertExists()
        // The picker shows 4/10 but stores 3 under layout_v20, so the saved index is zero-based.
        // Choosing the third style and then pressing "›" once moves from index 2 to 3.
        assertEquals(3, context.getSharedPreferences("dashboard", Context.MODE_PRIVATE).getInt("layout_v20", -1))
    }

    @Test
    fun toastFromTheViewModelShows() {
        show()
        // Waiting for idle first makes sure the screen's composition is running before the event
        // is emitted.
        rule.waitForIdle()
        viewModel._toastEvent.tryEmit("บันทึกแล้ว")
        // The toast is read back from Robolectric's shadow, which records the latest toast text.
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "บันทึกแล้ว" }
    }

    @Test
    fun gpsTimerRunsFromLaunchWithSplitTimes() {
        // The permission and the enabled provider are set on the shadows before show(), so the
        // screen finds GPS available when it composes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        show()
        click("หน้าปัด")
        rule.onNodeWithText("GPS …").assertExists()
        val at = mutableListOf<Long>()
        // Each fix advances the shadow clock by one second and records the elapsed time in at. It
        // moves 0.0008° north per step, about 89 m, reports kmh / 3.6 m/s with 4 m accuracy, and
        // stamps both clocks so the fix counts as fresh. waitForIdle lets the screen handle the
        // fix before the next one.
        fun fix(kmh: Int, step: Int) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            at += SystemClock.elapsedRealtime()
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 13.7 + step * 0.0008; longitude = 100.5; accuracy = 4f; speed = kmh / 3.6f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            rule.waitForIdle()
        }
        // The first fix turns the status to the ✓ state. After start, a 3 km/h fix leaves the
        // timer READY, because it is below the speed that launches a run.
        fix(0, 0)
        rule.onNodeWithText("GPS ✓").assertExists()
        rule.onNode(hasContentDescription("เมนู")).performClick()
        click("จับเวลา GPS")
        click("เริ่ม")
        rule.onNodeWithText("READY").assertExists()
        fix(3, 0)
        rule.onNodeWithText("READY").assertExists()
        // Steps restart at 0, so the 20 km/h launch point sits at step 0. The 110 km/h fix at step
        // 5 lies about 444 m away, past 402 m, while step 4 is about 355 m away.
        listOf(20, 45, 61, 80, 101, 110).forEachIndexed { i, kmh -> fix(kmh, i) }
        rule.onNodeWithText("● กำลังจับเวลา").assertExists()
        click("หยุด")
        // The run starts at the 20 km/h fix; 60 km/h comes two fixes later, 100 km/h four, 402 m five.
        val launch = at[2]
        // Each split is printed as seconds with hundredths cut off, not rounded: a 2,000 ms gap
        // shows "2.00". The test only needs that text somewhere on screen.
        listOf(4, 6, 7).forEach { val t = at[it] - launch; assertTrue(count(hasText("%d.%02d".format(t / 1000, t % 1000 / 10))) > 0) }
        // 110 is the highest speed fed in, so it is the run's top speed.
        rule.onNodeWithText("110").assertExists()
    }

    @Test
    fun gpsDistanceCountsEachStretchOnceAcrossARejectedSpeed() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GpsService is driven directly, without any screen; startTracking must run before fixes
        // are simulated so they reach its listener.
        val gps = GpsService(context).apply { startTracking() }
        fun fix(step: Int, speed: Float) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 13.7 + step * 0.0003; longitude = 100.5; accuracy = 4f; this.speed = speed
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Idling the main looper delivers the simulated location before the clock advances
            // again.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fix(0, 10f)
        // Distance tracking starts after the first fix, so that fix is only the starting point.
        gps.startDistanceTracking()
        fix(1, 90f)   // 324 km/h: no usable speed
        fix(2, 10f)
        // The whole stretch from step 0 to step 2 is 0.0006° of latitude, about 67 m. Matching it
        // within 0.5 m shows that the rejected-speed fix at step 1 neither drops its stretch nor
        // counts it twice.
        val expected = FloatArray(1).also { Location.distanceBetween(13.7, 100.5, 13.7006, 100.5, it) }[0]
        assertEquals(expected, gps.accumulatedDistanceM.value, 0.5f)
    }

    @Test
    fun gridShowsTheValuesItIsGiven() {
        // GaugeGridContent's result is cast to a composable lambda so it can be placed inside the
        // theme.
        @Suppress("UNCHECKED_CAST")
        val grid = GaugeGridContent(7200, 88, 91, 35.5f, 13.1f, 12.6f, 2.75f, 18.5f, 55f, 0.82f, 1.5f, -2.5f, 120, 9800, {}, 0, 0) as @Composable () -> Unit
        rule.setContent { AndroidbtappTheme { grid() } }
        listOf("91", "12.6", "2.75", "18.5", "55", "0.82", "1.5", "-2.5", "120", "9800").forEach { rule.onNodeWithText(it).assertExists() }
        // The first two values are polled for rather than asserted at once, since they may appear
        // only after composition settles.
        rule.waitUntil(5_000) { count(hasText("88")) > 0 && count(hasText("7200")) > 0 }
    }

    @Test
    fun savedStyleIsClampedAndFollowed() {
        val prefs = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
        prefs.edit().putInt("layout_v20", 42).commit()
        // Reads the style through the "dashboard" preferences: a stored 42 is clamped to 9, the
        // highest index. Committing 4 later is picked up with no further setContent, so the
        // composable follows preference changes.
        rule.setContent { Text("style ${rememberCockpitStyle()}") }
        rule.onNodeWithText("style 9").assertExists()
        prefs.edit().putInt("layout_v20", 4).commit()
        rule.onNodeWithText("style 4").assertExists()
    }
}
