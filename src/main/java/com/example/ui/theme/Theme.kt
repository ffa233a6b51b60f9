/*
 * Supplies one dark Material 3 theme. The palette colors are mapped to scheme roles, and
 * MyApplicationTheme wraps composable content with that scheme and the shared Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at file level. Roles not named here keep darkColorScheme's defaults.
 */
private val TacticalColorScheme = darkColorScheme(
    primary = NeonGreen,
    onPrimary = CarbonBlack,
    secondary = TacticalAmber,
    onSecondary = CarbonBlack,
    tertiary = NeonCyan,
    background = CarbonBlack,
    onBackground = White,
    surface = CarbonDark,
    onSurface = White,
    surfaceVariant = CarbonGray,
    onSurfaceVariant = MutedGray,
    error = TacticalRed,
    onError = White
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // This is the same dark scheme whatever the system light or dark setting is.
    val colorScheme = TacticalColorScheme

    // Composables inside content read these roles through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
