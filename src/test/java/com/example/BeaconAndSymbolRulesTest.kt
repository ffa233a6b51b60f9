/*
 * Checks APRS rules that need no radio link: symbol bitmaps cut from their sheets with overlays,
 * the SmartBeaconing interval, the position payload text and Mic-E decoding. Each test calls
 * AprsSymbolManager, AprsManager or AprsParser directly and compares the result with fixed
 * expected values.
 */
package com.example

import android.graphics.Color
import android.location.Location
import com.example.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeaconAndSymbolRulesTest {
    private val primaryBlue = 0xFF00A0FF.toInt()
    private val alternateOrange = 0xFFFF8C00.toInt()

    @Test fun symbolsAreCutFromTheSheetOfTheirTableWithOverlays() {
        AprsSymbolManager.init(app)
        // Tiles are 24 by 24, so (12, 12) is the tile's centre and (0, 0) is a corner that stays
        // transparent.
        val car = AprsSymbolManager.getSymbolBitmap("/>")!!
        assertEquals(24, car.width)
        assertEquals(24, car.height)
        assertEquals(primaryBlue, car.getPixel(12, 12))
        assertEquals(Color.TRANSPARENT, car.getPixel(0, 0))
        assertEquals(alternateOrange, AprsSymbolManager.getSymbolBitmap("\\>")!!.getPixel(12, 12))
        // An overlay character as table: the alternate symbol with the overlay sheet's tile on top
        val overlaid = AprsSymbolManager.getSymbolBitmap("S>")!!
        assertEquals(alternateOrange, overlaid.getPixel(12, 12))
        assertEquals(Color.WHITE, overlaid.getPixel(19, 19))
        // An empty string has no symbol code, so no bitmap is returned.
        assertNull("no symbol code", AprsSymbolManager.getSymbolBitmap(""))
    }

    @Test fun smartBeaconingRateFollowsSpeed() {
        val s = TestSupport.freshSettings() // low 8 km/h, high 100 km/h, slow 1800 s, fast 120 s
        // 5 km/h is below the 8 km/h low speed, so the slow rate applies; 130 km/h is above 100
        // km/h, so the fast rate applies. In between, the rate falls as speed rises: 120 × 100 /
        // 50 = 240 s.
        assertEquals(1800, AprsManager.smartBeaconRate(5f, s))
        assertEquals(120, AprsManager.smartBeaconRate(130f, s))
        assertEquals(240, AprsManager.smartBeaconRate(50f, s))
    }

    @Test fun positionPayloadCarriesCourseSpeedAndAltitudeWhenAsked() {
        val s = TestSupport.freshSettings().apply {
            sendSpeedCourse = true; sendAltitude = true; comment = "c"; useCustomSymbol = true; customSymbol = "\\k"
        }
        // Worked: 33.5° S is 33° 30', giving 3330.00S, and 70.25° W is 70° 15', giving 07015.00W.
        // Bearing 0 is sent as course 360. 10 m/s is about 19.4 kn, giving 019, and 500 m is about
        // 1640 ft, giving A=001640.
        val loc = Location("gps").apply { latitude = -33.5; longitude = -70.25; bearing = 0f; speed = 10f; altitude = 500.0 }
        assertEquals("=3330.00S\\07015.00Wk360/019/A=001640c", AprsManager.buildPositionPayload(s, loc))
        s.sendSpeedCourse = false; s.sendAltitude = false
        assertEquals("=3330.00S\\07015.00Wkc", AprsManager.buildPositionPayload(s, loc))
    }

    @Test fun micEPositionsDecodeLongitudeMinutesAndDegreesBelowTen() {
        // Expected positions as decoded by direwolf's decode_aprs
        listOf(
            "SP3MIC-9>URQR34,WIDE1-1:`1[I&PN>/Mic-E test" to 21.05750,
            "SP3MIC-8>URQRS4,WIDE1-1:`{[I&PN>/Mic-E 5E" to 5.05750,
            "SP3MIC-7>URQR34,WIDE1-1:`1YI&PN>/Mic-E 21E" to 21.02417,
        ).forEach { (packet, lon) ->
            val station = AprsParser.parsePosition(packet)!!
            // All three packets decode to the same latitude; only the longitude differs between
            // them.
            assertEquals(packet, 52.20567, station.latitude, 1e-5)
            assertEquals(packet, lon, station.longitude, 1e-5)
        }
    }
}
