package com.telverix.hydra.gamification.ui.entrypoints

import android.util.Log

/**
 * Handles a WebView render process crash by collapsing the embed to zero height.
 */
internal class EmbedRenderCrashHandler(
    private val embedWebView: EmbedWebView
) : () -> Unit {
    override fun invoke() {
        try {
            // Collapse the embed to zero height
            embedWebView.changeHeight(0)
        } catch (e: Exception) {
            // The error is logged and swallowed, so a failure here never reaches the crash
            // callback's caller.
            Log.e("EmbedWebView", "onRenderCrashed: ${e.message}", e)
        }
    }
}
