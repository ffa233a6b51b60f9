/*
 * Holds one weather report's readings. Every measurement defaults to null, so an unreported value
 * stays distinct from a zero reading.
 */
package com.example

import java.io.Serializable

/**
 * Serializable, so instances can be written and read back through Java object serialization.
 */
data class WeatherData(
    val windDirection: Int? = null,
    val windSpeedMph: Int? = null,
    val windGustMph: Int? = null,
    val tempFahrenheit: Int? = null,
    val rainLastHourInches: Double? = null,
    val rainLast24HoursInches: Double? = null,
    val rainSinceMidnightInches: Double? = null,
    val humidityPercent: Int? = null,
    val pressureHpa: Double? = null,
    val rawString: String = ""
) : Serializable
