/*
 * Carries one telemetry frame: sequence number, raw analog readings and bit string.
 */
package com.example

data class TelemetryData(
    val seq: Int,
    val rawVals: List<Int>,
    val bits: String
)
