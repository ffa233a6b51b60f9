package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Checks if splash screen should be hidden (when transmitting starts).
 * 
 * @param isTransmitterRunning State of transmitter running
 * @param showSplashScreen Current splash screen visibility state
 */
fun hideSplashScreenWhenTransmitting(
    isTransmitterRunning: State<Boolean>,
    showSplashScreen: MutableState<Boolean>
) {
    // Only a running transmitter counts; when it is not running, neither the flag nor the
    // visibility changes.
    if (isTransmitterRunning.value) {
        // Set before the visibility check, so the flag is recorded even if the splash was already
        // hidden.
        MainActivity.hasShownSplashScreen = true
        if (showSplashScreen.value) {
            showSplashScreen.value = false
        }
    }
}
