/*
 * Pairs an APRS symbol description with its table and symbol strings.
 */
package com.example

data class AprsSymbol(val desc: String, val table: String, val symbol: String)
