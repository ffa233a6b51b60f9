package com.example

// A single point of a GPX track
data class GpxPoint(
    val lat: Double,
    val lon: Double,
    val altitude: Double?,        // optional
    val timeMs: Long,
    val speedMs: Float?,
    val bearingDeg: Float?,
    val callsign: String,
    val comment: String
)
