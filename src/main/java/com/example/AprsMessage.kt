package com.example

/**
 * One APRS text message; timestamp defaults to creation time in epoch milliseconds.
 */
data class AprsMessage(
    val sender: String,
    val recipient: String,
    val text: String,
    val isIncoming: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
