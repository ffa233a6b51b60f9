package com.example

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

/**
 * SplashScreen composable for MainActivity.
 */
@Composable
fun SplashScreen(
    versionText: String,
    onDismiss: () -> Unit
) {
    // Auto-dismiss after 5 seconds
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the 5000 ms timer starts once when the splash enters composition and
        // is not restarted when versionText changes. Leaving composition cancels the delay, so a
        // removed splash never dismisses late.
        delay(5000L)
        // onDismiss may be called twice, once from a tap and once here, if the splash stays
        // composed after the tap; the callback must accept repeat calls.
        onDismiss()
    }
    
    // Full screen splash screen with background image - no margins
    // Tap anywhere on splash screen to dismiss immediately
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black) // Black background for full screen
            .clickable { onDismiss() }
            .testTag("splash_screen")
    ) {
        // Background image - full screen
        // Tap anywhere on splash screen to dismiss (handled by parent Box clickable)
        Image(
            painter = painterResource(id = R.drawable.img_splash_start),
            contentDescription = "Active APRS tracker - Your callsign. Your position. The world.",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        
        // Version text in bottom right corner
        // Positioned at the very bottom, above system navigation if present
        // Uses windowInsetsPadding to respect navigation bar area
        Text(
            text = versionText,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(end = 16.dp, bottom = 16.dp)
                .testTag("splash_version_text"),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Monospace
        )
    }
}
