/*
 * Defines the app's fixed color palette as packed ARGB hex values, where the first byte is alpha
 * and the rest are red, green and blue.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A leading 0xFF alpha makes each color here fully opaque.
 */
val CarbonBlack = Color(0xFF0F1115)
val CarbonDark = Color(0xFF161A22)
val CarbonGray = Color(0xFF232934)
val NeonGreen = Color(0xFF00FF66)
val NeonGreenDim = Color(0xFF00B344)
val TacticalAmber = Color(0xFFFFB300)
val TacticalRed = Color(0xFFFF3B30)
val NeonCyan = Color(0xFF00F0FF)
val Orange = Color(0xFFFF9800)
val Morski = Color(0xFF008080)
val White = Color(0xFFFFFFFF)
val MutedGray = Color(0xFF8E9AA8)
