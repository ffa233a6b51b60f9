/*
 * Holds per-sender telemetry metadata: five analog labels, units and (a, b, c) coefficients
 * defaulting to (0, 1, 0), plus eight bit labels.
 */
package com.example

data class TelemetryConfig(
    val parms: List<String> = listOf("Ch1", "Ch2", "Ch3", "Ch4", "Ch5"),
    val units: List<String> = listOf("", "", "", "", ""),
    val eqns: List<Triple<Double, Double, Double>> = listOf(
        Triple(0.0, 1.0, 0.0),
        Triple(0.0, 1.0, 0.0),
        Triple(0.0, 1.0, 0.0),
        Triple(0.0, 1.0, 0.0),
        Triple(0.0, 1.0, 0.0)
    ),
    val bits: List<String> = (1..8).map { "Bit$it" }
)
