/*
 * Clears the window's keep-screen-on flag when a Compose DisposableEffect that returns this result
 * is disposed.
 */
package com.example

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(private val window: Window) : DisposableEffectResult {
    override fun dispose() { 
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) 
    }
}
