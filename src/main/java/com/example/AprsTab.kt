/*
 * Defines the five main tabs of the APRS app, each pairing a display label with a Material icon;
 * values() returns them in declaration order, from BEACON through SETTINGS.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Enum reprezentujący główne zakładki aplikacji APRS
 */
enum class AprsTab(val label: String, val icon: ImageVector) {
    BEACON("Beacon", Icons.Default.LocationOn),
    MAP("Mapa", Icons.Default.Map),
    STATIONS("Stacje", Icons.Default.List),
    MESSAGES("Text", Icons.Default.Email),
    SETTINGS("Opcje", Icons.Default.Settings)
}
