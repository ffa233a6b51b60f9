/*
 * Estimates today's local sunrise and sunset for a latitude and longitude. The calculation works
 * in fractional UTC hours: a declination approximation, the hour angle at -0.833 degrees altitude,
 * and an equation-of-time correction. It then shifts by the default time-zone offset, wraps into
 * one day, and formats each time as HH:MM:SS.
 */
package com.example

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

object SunTimes {
    fun calculateSunriseSunset(lat: Double, lon: Double): Pair<String, String> {
        val now = Calendar.getInstance()
        val dayOfYear = now.get(Calendar.DAY_OF_YEAR)
        
        // Declination
        val declination = 0.409 * sin(2.0 * PI * (dayOfYear + 284) / 365.0)
        
        // Latitude in radians
        val latRad = Math.toRadians(lat)
        
        // Hour angle
        val numerator = sin(Math.toRadians(-0.833)) - sin(latRad) * sin(declination)
        val denominator = cos(latRad) * cos(declination)
        val cosH = numerator / denominator
        
        // When cosH >= 1 the half-day is zero, so sunrise and sunset both equal solar noon; when
        // cosH <= -1 it is twelve hours, so both wrap to the same clock time.
        val H = if (cosH >= 1.0) {
            0.0 // Always below horizon
        } else if (cosH <= -1.0) {
            PI // Always above horizon
        } else {
            acos(cosH)
        }
        
        // Fifteen degrees of hour angle per hour, so 90 degrees gives 6 hours either side of solar
        // noon.
        val hHours = Math.toDegrees(H) / 15.0
        
        // Solar noon and equation of time in UTC
        val meanSolarNoonUtc = 12.0 - lon / 15.0
        val b = 2.0 * PI * (dayOfYear - 81) / 364.0
        val eqTimeHours = (9.87 * sin(2.0 * b) - 7.53 * cos(b) - 1.5 * sin(b)) / 60.0
        val solarNoonUtc = meanSolarNoonUtc - eqTimeHours
        
        val sunriseUtc = solarNoonUtc - hHours
        val sunsetUtc = solarNoonUtc + hHours
        
        // Time-zone offset in hours
        val tz = TimeZone.getDefault()
        val offsetMs = tz.getOffset(System.currentTimeMillis())
        val tzOffsetHours = offsetMs.toDouble() / 3600000.0
        
        // In case dates cross 24 hours bounds, normalize them to [0, 24)
        val localSunrise = (sunriseUtc + tzOffsetHours + 24.0) % 24.0
        val localSunset = (sunsetUtc + tzOffsetHours + 24.0) % 24.0
        
                val sunriseStr = formatTime(localSunrise)
        val sunsetStr = formatTime(localSunset)
        
        return Pair(sunriseStr, sunsetStr)
    }

    private fun formatTime(hours: Double): String {
        val h = hours.toInt()
        // Example: 6.75 hours gives h = 6, m = 45 and s = 0, which formats as 06:45:00.
        val m = ((hours - h) * 60.0).toInt().coerceIn(0, 59)
        val s = (((hours - h) * 60.0 - m) * 60.0).toInt().coerceIn(0, 59)
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }

}
