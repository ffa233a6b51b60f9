package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Shared steps of the Robolectric tests: a fresh settings file, a simulated GPS fix, waiting. */
object TestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun freshSettings(): SettingsManager {
        app.getSharedPreferences("aprs_settings", Context.MODE_PRIVATE).edit().clear().commit()
        return SettingsManager(app)
    }

    /** Grants location, starts AprsManager's tracking (unless told not to) and feeds one GPS fix through the location shadow. */
    fun simulateFix(lat: Double, lon: Double, speedMs: Float = 0f, bearing: Float = 0f, altitudeM: Double = 0.0, startTracking: Boolean = true) {
        grantLocation()
        if (startTracking) {
            AprsManager.init(app)
            AprsManager.startLocationTracking()
        }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // past the 1 s minimum time between updates that the app asks for
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; speed = speedMs; this.bearing = bearing; altitude = altitudeM
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); accuracy = 5f
        })
        waitFor("location") { AprsManager.currentLocation.value?.latitude == lat }
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Runs the main looper (where the links hand their packets on) until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}

/** An AX.25 UI frame written independently of the app's encoder: shifted addresses, 0x03, 0xF0, info. */
fun ax25Frame(dest: String, source: String, path: List<String>, info: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val calls = listOf(dest, source) + path
    calls.forEachIndexed { i, c ->
        val call = c.substringBefore("-").padEnd(6)
        call.forEach { out.write(it.code shl 1) }
        val ssid = c.substringAfter("-", "0").toInt()
        out.write(0x60 or (ssid shl 1) or (if (i == calls.size - 1) 1 else 0))
    }
    out.write(0x03); out.write(0xF0); out.write(info.toByteArray(Charsets.ISO_8859_1))
    return out.toByteArray()
}

fun kissWrap(frame: ByteArray): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    out.write(0xC0); out.write(0x00)
    for (b in frame) when (b.toInt() and 0xFF) {
        0xC0 -> { out.write(0xDB); out.write(0xDC) }
        0xDB -> { out.write(0xDB); out.write(0xDD) }
        else -> out.write(b.toInt())
    }
    out.write(0xC0)
    return out.toByteArray()
}

/** Reads one KISS data frame back into "SRC>DEST,PATH:info" with the test's own decoder. */
fun kissToTnc2(kiss: ByteArray): String {
    val body = java.io.ByteArrayOutputStream()
    var i = kiss.indexOf(0xC0.toByte()) + 2
    while (kiss[i] != 0xC0.toByte()) {
        if (kiss[i] == 0xDB.toByte()) { i++; body.write(if (kiss[i] == 0xDC.toByte()) 0xC0 else 0xDB) } else body.write(kiss[i].toInt())
        i++
    }
    val f = body.toByteArray()
    val calls = mutableListOf<String>()
    var p = 0
    while (true) {
        val call = (0 until 6).map { ((f[p + it].toInt() and 0xFF) shr 1).toChar() }.joinToString("").trim()
        val ssid = (f[p + 6].toInt() shr 1) and 0x0F
        calls += if (ssid > 0) "$call-$ssid" else call
        p += 7
        if (f[p - 1].toInt() and 1 == 1) break
    }
    val info = String(f, p + 2, f.size - p - 2, Charsets.ISO_8859_1)
    return "${calls[1]}>${(listOf(calls[0]) + calls.drop(2)).joinToString(",")}:$info"
}
