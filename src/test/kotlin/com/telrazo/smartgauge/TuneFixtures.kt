package com.telrazo.smartgauge

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * A small XDF and a BIN that matches it, made by the tests: a 3×4 fuel map (RPM × TPS, 8-bit,
 * values 60..71 at 0x100), a 2×2 ignition map with a 16-bit big-endian "X*0.5" formula at 0x200,
 * and a flag (mask 0x04 at 0x20).
 */
object TuneFixtures {
    const val FUEL = 0x100
    const val IGNITION = 0x200
    const val FLAG = 0x20

    val xdf = """
        <XDFFORMAT version="1.70">
          <XDFHEADER><DEFAULTS datasizeinbits="8" signed="0" lsbfirst="0" float="0" /></XDFHEADER>
          <XDFTABLE uniqueid="0x100">
            <title>Fuel Map TPS vs RPM</title>
            <XDFAXIS id="x"><EMBEDDEDDATA mmedaddress="0x40" mmedelementsizebits="8" /><units>%</units>
              <indexcount>4</indexcount><title>TPS</title><MATH equation="X" /></XDFAXIS>
            <XDFAXIS id="y"><EMBEDDEDDATA mmedtypeflags="0x02" mmedaddress="0x50" mmedelementsizebits="16" />
              <units>rpm</units><indexcount>3</indexcount><title>RPM</title><MATH equation="X" /></XDFAXIS>
            <XDFAXIS id="z"><EMBEDDEDDATA mmedaddress="0x100" mmedelementsizebits="8" mmedrowcount="3" mmedcolcount="4" />
              <MATH equation="X" /></XDFAXIS>
          </XDFTABLE>
          <XDFTABLE uniqueid="0x101">
            <title>Ignition Map</title>
            <XDFAXIS id="x"><indexcount>2</indexcount></XDFAXIS>
            <XDFAXIS id="y"><indexcount>2</indexcount></XDFAXIS>
            <XDFAXIS id="z"><EMBEDDEDDATA mmedaddress="0x200" mmedelementsizebits="16" mmedrowcount="2" mmedcolcount="2" />
              <MATH equation="X * 0.5" /></XDFAXIS>
          </XDFTABLE>
          <XDFFLAG uniqueid="0x300"><title>Cut off</title><EMBEDDEDDATA mmedaddress="0x20" mmedelementsizebits="8" /><mask>0x04</mask></XDFFLAG>
        </XDFFORMAT>
    """.trimIndent()

    fun bin(): ByteArray = ByteArray(0x400).also { b ->
        listOf(0, 10, 50, 100).forEachIndexed { i, v -> b[0x40 + i] = v.toByte() }
        listOf(1000, 3000, 5000).forEachIndexed { i, v -> b[0x50 + 2 * i] = v.toByte(); b[0x51 + 2 * i] = (v shr 8).toByte() }
        for (i in 0 until 12) b[FUEL + i] = (60 + i).toByte()
        listOf(20, 30, 40, 50).forEachIndexed { i, v -> b[IGNITION + 2 * i + 1] = v.toByte() }
    }

    /** Writes the BIN and XDF under [dir] and returns both files. */
    fun write(dir: File): Pair<File, File> {
        dir.mkdirs()
        return File(dir, "test.bin").apply { writeBytes(bin()) } to File(dir, "test.xdf").apply { writeText(xdf) }
    }

    /** A rule that lets a test launch a bare ComponentActivity, which the manifest does not declare. */
    fun registerComponentActivity() = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            val name = ComponentName(context, ComponentActivity::class.java)
            val pm = shadowOf(context.packageManager)
            pm.addActivityIfNotPresent(name)
            pm.addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
