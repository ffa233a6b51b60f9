/*
 * Keeps per-sender telemetry metadata in a shared concurrent map and uses it to turn raw frames
 * into readable values. Each configuration message copies the sender's current config with new
 * fields and stores the copy back. Decoding reads that entry, creating a default one if absent, so
 * its output depends on which PARM, UNIT and EQNS messages arrived earlier.
 */
package com.example

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object TelemetryParser {
    // Map of [Callsign] -> TelemetryConfig
    val configMap = ConcurrentHashMap<String, TelemetryConfig>()

    fun getOrCreateConfig(callsign: String): TelemetryConfig {
        return configMap.getOrPut(callsign) { TelemetryConfig() }
    }

    /**
     * Attempts to parse configuration messages like "PARM.", "UNIT.", or "EQNS."
     * @return true if the message was successfully parsed as configuration data.
     */
    fun parseMetaMessage(sender: String, messageText: String): Boolean {
        // Only the prefix test ignores case; the stored text comes from the trimmed original, so
        // labels and units keep their case.
        val upperText = messageText.uppercase(Locale.US).trim()
        
        // 1. Parse PARM definitions
        if (upperText.startsWith("PARM.")) {
            val dataStr = messageText.trim().substring(5)
            val parts = dataStr.split(",")
            val currentConfig = getOrCreateConfig(sender)
            
            // Up to five labels replace the whole analog list, so a message with three names
            // leaves three labels.
            val newAnalogLabels = parts.take(5).map { it.trim() }
            // Fields six to thirteen become bit labels; with five or fewer fields the existing bit
            // labels stay.
            val newDigitalLabels = if (parts.size > 5) {
                parts.subList(5, minOf(parts.size, 13)).map { it.trim() }
            } else {
                currentConfig.bits // fallback to existing
            }
            
            // Pad the digital labels with the remaining existing ones
            val updatedBits = newDigitalLabels + currentConfig.bits.drop(newDigitalLabels.size)
            
            val updated = currentConfig.copy(
                parms = newAnalogLabels,
                bits = updatedBits
            )
            configMap[sender] = updated
            return true
        }

        // 2. Parse UNIT definitions
        if (upperText.startsWith("UNIT.")) {
            val dataStr = messageText.trim().substring(5)
            val parts = dataStr.split(",")
            val currentConfig = getOrCreateConfig(sender)
            
            val newUnits = parts.take(5).map { it.trim() }
            
            val updated = currentConfig.copy(units = newUnits)
            configMap[sender] = updated
            return true
        }

        // 3. Parse EQNS definitions
        if (upperText.startsWith("EQNS.")) {
            val dataStr = messageText.trim().substring(5)
            val parts = dataStr.split(",")
            val currentConfig = getOrCreateConfig(sender)
            
            // Unparseable fields count as 0.0; with fewer than 15 values the equations stay
            // unchanged, yet the message still counts as handled.
            val values = parts.map { it.trim().toDoubleOrNull() ?: 0.0 }
            if (values.size >= 15) {
                val newEqns = mutableListOf<Triple<Double, Double, Double>>()
                // Channel i takes values 3i, 3i+1 and 3i+2; values past the fifteenth are ignored.
                for (i in 0 until 5) {
                    val a = values[i * 3]
                    val b = values[i * 3 + 1]
                    val c = values[i * 3 + 2]
                    newEqns.add(Triple(a, b, c))
                }
                val updated = currentConfig.copy(eqns = newEqns)
                configMap[sender] = updated
            }
            return true
        }

        return false
    }

    /**
     * Decodes TLM frame: [rawVals], [bits]
     */
    fun decodeTelemetry(
        sender: String,
        seq: Int,
        rawVals: List<Int>,
        bits: String
    ): Pair<List<Double>, List<String>> {
        val config = getOrCreateConfig(sender)
        
        // Calculate Real Values
        val realVals = mutableListOf<Double>()
        // Always yields five values; a missing reading counts as 0 and a missing triple as (0, 1,
        // 0). Example: (0, 0.5, -10) with raw 100 gives 40.0.
        for (i in 0 until 5) {
            val x = if (i < rawVals.size) rawVals[i] else 0
            val (a, b, c) = if (i < config.eqns.size) config.eqns[i] else Triple(0.0, 1.0, 0.0)
            // y = ax^2 + bx + c
            val y = a * x * x + b * x + c
            realVals.add(y)
        }
        
        // Calculate Bitmask Names
        val bitNames = mutableListOf<String>()
        // Always yields eight entries; only the character '1' means ON, and positions past the bit
        // string count as OFF.
        for (i in 0 until 8) {
            val bitChar = if (i < bits.length) bits[i] else '0'
            val bitName = if (i < config.bits.size) config.bits[i] else "Bit${i + 1}"
            val readableState = if (bitChar == '1') "ON" else "OFF"
            bitNames.add("$bitName: $readableState")
        }
        
        return Pair(realVals, bitNames)
    }
}
