/*
 * Holds one APRS station report: position, symbol, optional course, speed, telemetry and weather
 * fields, and the raw packet text, implementing Serializable for whole-object transfer.
 */
package com.example

import java.io.Serializable

/**
 * The timestamp defaults to creation time in epoch milliseconds, and copy() keeps it unless a new
 * value is given.
 */
data class AprsStation(
    val callsign: String,
    val latitude: Double,
    val longitude: Double,
    val symbol: String,
    val comment: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val course: Int? = null,
    val speedKnots: Double? = null,
    val telemetrySeq: Int? = null,
    val telemetryRawVals: List<Int>? = null,
    val telemetryDecodedVals: List<Double>? = null,
    val telemetryBits: String? = null,
    val weather: WeatherData? = null,
    val rawPacket: String = "",
    val isRf: Boolean = false
) : Serializable
