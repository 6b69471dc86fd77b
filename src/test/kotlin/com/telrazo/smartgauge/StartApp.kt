package com.telrazo.smartgauge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.LicenseServerStandIn

/**
 * The start command (see README): runs MainActivity under Robolectric with the licence stand-in on
 * this machine, and writes a screenshot of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartApp {
    @Test
    fun start() {
        println("Licence stand-in: " + LicenseServerStandIn.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        advance(1200)
        screenshot(activity.window.decorView, "1-splash")
        advance(3000)
        screenshot(activity.window.decorView, "2-licence")
        println("Licence state: " + activity.licenseManager.state.value)
    }

    /** Lets the main looper run frame by frame, in step with the clock (coroutine delays run on it). */
    private fun advance(millis: Long) = repeat((millis / 16).toInt()) {
        Thread.sleep(16)
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    private fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
    }
}
