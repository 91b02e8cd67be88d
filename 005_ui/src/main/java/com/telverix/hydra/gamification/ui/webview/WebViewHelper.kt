package com.telverix.hydra.gamification.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors

/**
 * Shared WebView setup, DNS prefetch, and URL helpers for gamification WebViews.
 */
internal object WebViewHelper {

    private const val TAG = "WebViewHelper"
    @Volatile private var debugEnabled = false

    /**
     * Apply standard settings to a gamification WebView.
     * Enables WebView debugging (for chrome://inspect) on the first call from a debuggable app.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: WebView?) {
        // debugEnabled makes this run at most once per process; @Volatile makes the flag visible
        // across threads.
        if (!debugEnabled && webView != null && isDebuggableApp(webView.context)) {
            debugEnabled = true
            WebView.setWebContentsDebuggingEnabled(true)
            Log.d(TAG, "WebView debugging enabled — use chrome://inspect")
        }

        webView?.settings?.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Start fully zoomed out so the page fits the view width
        webView?.setInitialScale(1)

        // Give the renderer process important priority while the WebView is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The priority drops when the view is not visible, which lets the system reclaim the
            // renderer in the background.
            webView?.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT,
                true // waivedWhenNotVisible = true → priority is lowered when not visible
            )
        }
    }

    private fun isDebuggableApp(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Pre-resolve DNS for a URL's host on a background thread. */
    fun prefetchDns(url: String) {
        try {
            // Malformed URLs throw here and are dropped silently by the outer catch.
            val host = URL(url).host ?: return
            // A new single-thread executor is made per call. shutdown lets the queued lookup
            // finish, then the thread ends.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                try {
                    val start = SystemClock.elapsedRealtime()
                    // Only warms the resolver cache; the result is thrown away.
                    InetAddress.getByName(host)
                    val elapsed = SystemClock.elapsedRealtime() - start
                    Log.d(TAG, "DNS prefetch: $host resolved in ${elapsed}ms")
                } catch (e: Exception) {
                    Log.d(TAG, "DNS prefetch failed for $host: ${e.message}")
                }
            }
            // Let the worker thread end once the lookup is done
            executor.shutdown()
        } catch (e: Exception) {
            // Invalid URL, ignore
        }
    }

    /** Stamp dark-mode / embedded query params onto a gamification URL. */
    fun buildUrl(baseUrl: String, isDarkMode: Boolean, isEmbedded: Boolean = false): String {
        // Empty input is returned as is, so no bare "?darkMode=" URL is produced.
        if (baseUrl.isEmpty()) return baseUrl
        val darkModeParam = "darkMode=$isDarkMode"
        val separator = if (parseQuery(baseUrl) != null) "&" else "?"
        var url = baseUrl + separator + darkModeParam
        // Always follows darkMode, so "&" is right here.
        if (isEmbedded) url += "&isEmbedded=true"
        return url
    }

    /** Detect current dark-mode state from the device's configuration. */
    fun isDarkMode(context: Context): Boolean {
        val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Append the capToken query parameter to a URL.
     * Returns the URL unchanged when it or the token is empty.
     */
    fun buildLoyaltyUrl(baseUrl: String, capToken: String?): String {
        if (baseUrl.isEmpty()) return baseUrl
        // The token is appended unencoded, exactly as given.
        if (capToken.isNullOrEmpty()) return baseUrl
        val separator = if (parseQuery(baseUrl) != null) "&" else "?"
        return "$baseUrl${separator}capToken=$capToken"
    }

    /** Parse query string from a URL. */
    private fun parseQuery(url: String): String? {
        return try {
            // URL.query is null when there is no "?", so null means no query.
            URL(url).query
        } catch (e: Exception) {
            // If the URL does not parse, a raw "?" still counts as having a query; an empty string
            // is returned so callers use "&".
            if (url.contains("?")) "" else null
        }
    }

    /** Log a URL with each query parameter on its own line for readability. */
    fun logUrl(tag: String, label: String, url: String?) {
        if (url == null || url.isEmpty()) {
            Log.d(tag, "$label: (empty)")
            return
        }
        // Splits at the first "?" only; "a?x=1&y=2" logs base "a" and two params.
        val qIndex = url.indexOf('?')
        if (qIndex < 0) {
            Log.d(tag, "$label: $url")
            return
        }
        val base = url.substring(0, qIndex)
        val query = url.substring(qIndex + 1)
        val params = query.split("&")
        Log.d(tag, "┌─ $label")
        Log.d(tag, "│ base: $base")
        params.forEach { param ->
            Log.d(tag, "│ $param")
        }
        Log.d(tag, "└─ (${params.size} params)")
    }

    /**
     * After a page loads: runs the session and content-open reports the caller gives, then hands
     * the load to [log].
     */
    fun sendPageLoadEvents(
        campaignId: String?,
        contentId: String?,
        displayFormat: String,
        webviewLayout: String,
        onSessionLoad: ((campaignId: String?, webviewLayout: String) -> Unit)? = null,
        onBEContentOpen: ((contentId: String?, displayFormat: String) -> Unit)? = null,
        log: (campaignId: String?, contentId: String?, displayFormat: String, webviewLayout: String) -> Unit
    ) {
        onSessionLoad?.invoke(campaignId, webviewLayout)
        onBEContentOpen?.invoke(contentId, displayFormat)
        log(campaignId, contentId, displayFormat, webviewLayout)
    }
}
