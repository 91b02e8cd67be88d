package com.telverix.hydra.gamification.ui.webview

import android.content.Context
import android.webkit.WebView

/**
 * Keeps one configured WebView warm: each container takes the one warmed for it, if any, and
 * leaves another for the next, so only the first campaign waits for a WebView to start.
 */
internal object WebViewPool {
    private var warm: WebView? = null

    /**
     * This returns null on the first call and always leaves a freshly configured WebView for the
     * next call.
     */
    fun acquire(context: Context): WebView? {
        val taken = warm
        // The application context keeps the warm WebView from holding an activity.
        warm = WebView(context.applicationContext).also { WebViewHelper.configureWebView(it) }
        return taken
    }
}
