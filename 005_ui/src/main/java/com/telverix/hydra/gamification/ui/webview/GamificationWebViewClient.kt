/*
 * Drives logging and analytics for a gamification WebView's page loads. onPageStarted stamps the
 * start time. onPageFinished reports the first completed load once, to onPageLoaded and as a
 * WEBVIEW_LOAD analytics event with timings measured against loadStartTimeMs. Each resource
 * request and navigation is logged with the layout name as a prefix. If the renderer is lost, the
 * client destroys the WebView, reports WEBVIEW_RENDERER_CRASH and calls onRenderCrashed.
 */
package com.telverix.hydra.gamification.ui.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient for the gamification host WebView.
 *
 * Logs resource loads (JS/CSS/font/image/api), redirects, and page lifecycle events.
 * Tracks page load timing relative to the original loadUrl() call.
 */
internal class GamificationWebViewClient(
    private val campaignData: Map<String, Any> = emptyMap(),
    private val onPageLoaded: (() -> Unit)? = null,
    private val onAnalyticsEvent: ((String, Map<String, Any>) -> Unit)? = null,
    private val loadStartTimeMs: Long = 0L,
    private val onRenderCrashed: (() -> Unit)? = null,
) : WebViewClient() {

    /**
     * Taken from campaignData at construction and used only as the log prefix; it is "UNKNOWN"
     * when the key is absent.
     */
    private val layout: Any = campaignData["webview_layout"] ?: "UNKNOWN"

    companion object {
        private const val TAG = "GamificationWebView"
    }
    /**
     * Guards the one-time load callback and event, so later onPageFinished calls for reloads or
     * further navigations only log.
     */
    private var pageLoadedFired = false
    private var pageStartedMs: Long = 0L

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageStartedMs = SystemClock.elapsedRealtime()
        // A loadStartTimeMs of 0 means no start time was given, so the offset is reported as 0.
        val beforeMs = if (loadStartTimeMs > 0) pageStartedMs - loadStartTimeMs else 0L
        Log.d(TAG, "[$layout] onPageStarted: ${beforeMs}ms after loadUrl")
        WebViewHelper.logUrl(TAG, "[$layout] pageStarted", url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val fromStartMs = if (pageStartedMs > 0) SystemClock.elapsedRealtime() - pageStartedMs else 0L
        val fromLoadUrlMs = if (loadStartTimeMs > 0) SystemClock.elapsedRealtime() - loadStartTimeMs else 0L
        Log.d(TAG, "[$layout] onPageFinished: startToFinish=${fromStartMs}ms total=${fromLoadUrlMs}ms (fired=$pageLoadedFired)")

        if (!pageLoadedFired) {
            pageLoadedFired = true
            onPageLoaded?.invoke()
            val eventData = campaignData.toMutableMap()
            // Timing keys are added only when a start time was given; for example, loadUrl at
            // 1000, page start at 1300 and finish at 2000 give load_time_ms 1000, before_start_ms
            // 300 and start_to_finish_ms 700.
            if (loadStartTimeMs > 0) {
                eventData["load_time_ms"] = fromLoadUrlMs
                eventData["before_start_ms"] = if (pageStartedMs > 0) pageStartedMs - loadStartTimeMs else 0L
                eventData["start_to_finish_ms"] = fromStartMs
            }
            onAnalyticsEvent?.invoke("WEBVIEW_LOAD", eventData)
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val reqUrl = request?.url?.toString() ?: ""

        // Resource type classification
        val type = when {
            reqUrl.endsWith(".js") || reqUrl.contains(".js?") -> "JS"
            reqUrl.endsWith(".css") || reqUrl.contains(".css?") -> "CSS"
            reqUrl.endsWith(".png") || reqUrl.endsWith(".jpg") ||
                reqUrl.endsWith(".svg") || reqUrl.endsWith(".webp") -> "IMG"
            reqUrl.endsWith(".woff2") || reqUrl.endsWith(".woff") ||
                reqUrl.endsWith(".ttf") -> "FONT"
            reqUrl.contains("/api/") || reqUrl.contains("/graphql") -> "API"
            else -> "OTHER"
        }

        val method = request?.method ?: "?"
        Log.d(TAG, "[$layout] [$type] $method ${reqUrl.take(120)}")

        // The classification feeds only the log; the request is always passed on unchanged to the
        // default handling.
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d(TAG, "[$layout] REDIRECT → ${request?.url}")
        // Returning false lets the WebView load every navigation itself; this method only logs it.
        return false
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Cancels the load on any certificate error instead of proceeding.
        handler?.cancel()
    }


    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            val didCrash = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash() ?: false else false
            Log.e(TAG, "[$layout] Renderer process gone: didCrash=$didCrash")

            // Report the crash through the analytics callback
            onAnalyticsEvent?.invoke("WEBVIEW_RENDERER_CRASH", campaignData.toMutableMap().apply {
                put("did_crash", didCrash)
            })

            // Return true to prevent the app from being killed
            view?.destroy()
            onRenderCrashed?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "[$layout] Error handling renderer crash: ${e.message}", e)
        }
        return true
    }
}
