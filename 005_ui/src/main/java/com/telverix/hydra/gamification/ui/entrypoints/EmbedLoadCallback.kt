package com.telverix.hydra.gamification.ui.entrypoints

import android.os.SystemClock
import android.util.Log
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.GamificationUIManager

/**
 * Callback invoked when the embed WebView finishes loading a page.
 *
 * Measures load time via SystemClock.elapsedRealtime(), sends analytics if not
 * a theme reload, restores page scrolling and height, and invokes onEntryPointLoad.
 *
 * On theme-triggered reloads: sets [isThemeReload] to false (consume flag)
 * and does NOT send analytics.
 */
internal class EmbedLoadCallback(
    private val loadStartTimeMs: Long,
    private val entryPoint: EntryPointData,
    private val epCampaignId: String,
    private val embedWebView: EmbedWebView,
    private val embedContentId: String
) : () -> Unit {
    override fun invoke() {
        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so
        // the start time must come from the same clock.
        val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
        Log.d("EmbedWebView", "Embed load time: ${loadTimeMs}ms (entryPointId=${entryPoint.id}, campaignId=$epCampaignId)")

        // Always fire onEntryPointLoad and run the page setup, even on theme reload.
        // Only skip analytics on theme reload (isThemeReload == true clears flag, skips analytics).
        if (embedWebView.isThemeReload) {
            // The flag is consumed here, so only the first load after a theme change skips
            // analytics; later loads report again.
            embedWebView.isThemeReload = false
        } else {
            GamificationUIManager.getInstance()
                ?.beEventManager?.reportContentViewed(embedContentId, "embedded", loadTimeMs)
        }

        // Let the page's root elements scroll and fill the full height.
        embedWebView.webView?.evaluateJavascript("""
            (function() {
                document.documentElement.style.overflow = 'auto';
                document.body.style.overflow = 'auto';
                document.documentElement.style.height = '100%';
                document.body.style.height = '100%';
            })();
        """.trimIndent(), null)

        // The listener gets nothing when entryPointData is null, even though the page has loaded.
        embedWebView.entryPointData?.let { embedWebView.onEntryPointLoad?.invoke(it) }
    }
}
