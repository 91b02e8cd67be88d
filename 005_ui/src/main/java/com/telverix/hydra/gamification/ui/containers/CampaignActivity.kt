/*
 * Shows a campaign web page full screen. onCreate reads the URL, campaign id and deep-link flag
 * from the launching Intent and finishes at once if the URL is empty; otherwise it installs a
 * WebView, taking the UI manager's preloaded one, then a pooled one, then the layout's own
 * configured view. The page is revealed by hideLoader, which runs when the web view client or
 * JavaScript bridge reports readiness or when an 8-second timer expires; it logs load time and
 * reports "game viewed" once. Bridge callbacks forward play, reward, analytics and deep-link
 * events and record the dismiss reason that onDestroy sends.
 */
package com.telverix.hydra.gamification.ui.containers

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.telverix.hydra.gamification.ui.GamificationUIManager
import com.telverix.hydra.gamification.ui.R
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics
import com.telverix.hydra.gamification.ui.webview.GamificationJsBridge
import com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper
import com.telverix.hydra.gamification.ui.webview.GamificationThemeObserver
import com.telverix.hydra.gamification.ui.webview.GamificationWebViewClient
import com.telverix.hydra.gamification.ui.webview.JsBridgeListener
import com.telverix.hydra.gamification.ui.webview.WebViewHelper
import com.telverix.hydra.gamification.ui.webview.WebViewPool

/**
 * Full-screen Activity hosting a gamification campaign WebView.
 */
class CampaignActivity : AppCompatActivity(), JsBridgeListener {

    private lateinit var webView: WebView
    /**
     * Stays empty when the Intent has no campaign id, and is still passed to every analytics and
     * event report.
     */
    private var campaignId: String = ""
    /**
     * Read once in onCreate and handed to each GamificationJsBridge and to the wallet
     * configuration.
     */
    private var closeOnDeepLink = false
    /**
     * Attached in onCreate after the WebView is set up and detached in onDestroy, so its callback
     * can rely on webView being assigned.
     */
    private val themeObserver = GamificationThemeObserver { applyThemeAndReload() }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // A null override becomes an empty Configuration so the helper always receives one; a null
        // helper result lets the configuration through unchanged.
        val config = overrideConfiguration ?: Configuration()
        val modified = GamificationThemeHelper.getNightModeOverride(config) ?: config
        super.applyOverrideConfiguration(modified)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set on the delegate before super.onCreate so the first inflation already
        // uses it; a null result keeps the delegate's current mode.
        val nightMode = GamificationThemeHelper.getAppCompatNightMode()
        if (nightMode != null) delegate.localNightMode = nightMode
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gamification_campaign)

        webView = findViewById(R.id.gamification_webview)

        // Root and WebView share the card colour so no differently coloured area shows before the
        // page draws.
        val cardBgColor = GamificationThemeHelper.getColor(this, R.color.gamification_card_bg)
        findViewById<View>(R.id.gamification_campaign_root).setBackgroundColor(cardBgColor)
        webView.setBackgroundColor(cardBgColor)

        campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID) ?: ""
        closeOnDeepLink = intent.getBooleanExtra(EXTRA_CLOSE_ON_DEEP_LINK, false)
        val url = intent.getStringExtra(EXTRA_URL) ?: ""

        // With no URL the Activity closes before any back handler, timer, theme observer or web
        // content is set up.
        if (url.isEmpty()) {
            finish()
            return
        }

        // Set up back button
        findViewById<View>(R.id.gamification_dialog_back).setOnClickListener {
            // Steps back through page history first and closes only when none is left, matching
            // onBackPressed.
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        // Taken before setupWebView; the preloaded path may replace it with the manager's preload
        // start time, so load time then covers the preload too.
        loadStartTimeMs = SystemClock.elapsedRealtime()
        setupWebView(url)
        themeObserver.attach(this)
        startLoadTimeout()
    }

    private fun applyThemeAndReload() {

        val nightMode = GamificationThemeHelper.getAppCompatNightMode()

        // When the mode differs, only the delegate's mode is set and the method returns;
        // recolouring and reloading run only when the mode already matches or the helper gives
        // none.
        if (nightMode != null && delegate.localNightMode != nightMode) {

            Log.d(
                "CampaignActivity",
                "theme changed → applying localNightMode=$nightMode"
            )

            delegate.localNightMode = nightMode

            return
        }

        Log.d(
            "CampaignActivity",
            "theme changed → re-applying colours and reloading campaign"
        )

        val cardBgColor =
            GamificationThemeHelper.getColor(
                this,
                R.color.gamification_card_bg
            )

        findViewById<View>(
            R.id.gamification_campaign_root
        ).setBackgroundColor(cardBgColor)

        webView.setBackgroundColor(cardBgColor)

        // Colours are already updated above; without a URL extra the page is simply not reloaded.
        val url =
            intent.getStringExtra(EXTRA_URL)
                ?: return

        val isDarkMode =
            GamificationThemeHelper.isDarkMode(this)

        val finalUrl = WebViewHelper.buildUrl(
            url,
            isDarkMode,
            false
        )

        WebViewHelper.logUrl(TAG, "theme change RELOAD", finalUrl)

        webView.loadUrl(finalUrl)
    }

    /** Load time tracking (while loader is visible). */
    private var loadStartTimeMs = 0L
    /**
     * Makes the load-time log line appear once even though hideLoader can run several times.
     */
    private var loadTimeLogged = false
    private var gameViewedFired = false
    private var loadTimer: CountDownTimer? = null
    /**
     * Defaults to a hardware back press; onClose and onOpenDeepLink overwrite it, the last write
     * wins, and onDestroy sends it with the dismiss event.
     */
    private var dismissTrigger = "PHYSICAL_BUTTON"
    private fun setupWebView(url: String) {
        // Check for a pre-loaded WebView
        val preloaded = GamificationUIManager.getInstance()?.takePreloadedWebView()
        // The swap keeps the old view's child index and layout params; if the parent is not a
        // ViewGroup the old view is still destroyed but the new one is never attached.
        if (preloaded != null) {
            val container = webView.parent as? ViewGroup
            val index = container?.indexOfChild(webView) ?: 0
            val params = webView.layoutParams
            container?.removeView(webView)
            webView.destroy()
            webView = preloaded
            webView.visibility = View.INVISIBLE // keep hidden until hideLoader
            container?.addView(webView, index, params)

            // Activity-specific setup on the pre-loaded WebView
            webView.removeJavascriptInterface("app")
            webView.addJavascriptInterface(
                GamificationJsBridge(this, this, closeOnDeepLink, webView, this), "app"
            )

            // Falls back to the time taken in onCreate when no manager instance exists.
            loadStartTimeMs = GamificationUIManager.getInstance()?.preloadStartTimeMs
                ?: loadStartTimeMs
            Log.d(TAG, "setupWebView: using pre-loaded WebView")

            // Replace the webViewClient for this campaign
            webView.setBackgroundColor(GamificationThemeHelper.getColor(this, R.color.gamification_card_bg))
            val customData = mapOf(
                "campaignId" to campaignId,
                "webview_layout" to "FULL_SCREEN"
            )
            // Readiness calls hideLoader, page events go to analytics tagged with campaignId, and
            // a renderer crash hides the view, with any exception logged instead of thrown.
            webView.webViewClient = GamificationWebViewClient(
                customData,
                { hideLoader() },
                { event, data -> GamificationAnalytics.sendWebViewEvent(event, campaignId, data) },
                loadStartTimeMs,
                onRenderCrashed = {
                    try { webView.visibility = View.GONE } catch (e: Exception) {
                        Log.e(TAG, "onRenderCrashed: ${e.message}", e)
                    }
                }
            )
            // The already-loaded page is reloaded so the interface registered above applies to it;
            // no new URL is built on this path.
            webView.reload()
            return
        }

        // Try warm pool, then fallback to fresh WebView
        val pooled = WebViewPool.acquire(applicationContext)
        if (pooled != null) {
            val container = webView.parent as? ViewGroup
            val index = container?.indexOfChild(webView) ?: 0
            val params = webView.layoutParams
            container?.removeView(webView)
            webView.destroy()
            webView = pooled
            container?.addView(webView, index, params)
            Log.d(TAG, "setupWebView: using pre-warmed WebView")
        } else {
            WebViewHelper.configureWebView(webView)
            Log.d(TAG, "setupWebView: using fresh WebView (pool empty)")
        }

        webView.setBackgroundColor(GamificationThemeHelper.getColor(this, R.color.gamification_card_bg))
        val customData = mapOf(
            "campaignId" to campaignId,
            "webview_layout" to "FULL_SCREEN"
        )
        webView.webViewClient = GamificationWebViewClient(
            customData,
            { hideLoader() },
            { event, data -> GamificationAnalytics.sendWebViewEvent(event, campaignId, data) },
            loadStartTimeMs,
            onRenderCrashed = {
                try { webView.visibility = View.GONE } catch (e: Exception) {
                    Log.e(TAG, "onRenderCrashed: ${e.message}", e)
                }
            }
        )

        // Registered before loadUrl so the page can reach the bridge from its first load.
        webView.addJavascriptInterface(
            GamificationJsBridge(this, this, closeOnDeepLink, webView, this), "app"
        )

        val isDarkMode = GamificationThemeHelper.isDarkMode(this)
        // The dark-mode flag goes into the URL so the page opens in the current theme.
        val finalUrl = WebViewHelper.buildUrl(url, isDarkMode)
        WebViewHelper.logUrl(TAG, "FULL_SCREEN fallback", finalUrl)
        webView.loadUrl(finalUrl)
    }

    // ---------------------------------------------------------------
    // Loader timeout
    // ---------------------------------------------------------------

    private fun startLoadTimeout() {
        // Interval equals the total, so ticks do nothing; after 8000 ms onFinish reveals the page
        // even if it never reported ready.
        loadTimer = object : CountDownTimer(LOAD_TIMEOUT_MS, LOAD_TIMEOUT_MS) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                hideLoader()
            }
        }.start()
    }

    private fun hideLoader() {
        // Cancelling stops a pending timeout when the page reports ready first; when the timer
        // itself fires, cancelling is harmless.
        loadTimer?.cancel()
        if (!loadTimeLogged) {
            loadTimeLogged = true
            // Example: a start of 10000 ms elapsed and a call at 13500 ms logs 3500ms.
            val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
            Log.d(TAG, "Container load time: ${loadTimeMs}ms (campaignId=$campaignId, layout=FULL_SCREEN)")
        }
        fireGameViewedIfNeeded()
        // Visibility is set on every call, while logging and the viewed event stay guarded by
        // their flags.
        webView.visibility = View.VISIBLE
    }

    /** Fire "game viewed" analytics event once per container load. */
    private fun fireGameViewedIfNeeded() {
        // Only the first call reports; later reveals from the timer or bridge are ignored here.
        if (gameViewedFired) return
        gameViewedFired = true
        val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
        // Nothing is reported when the manager or its event manager is null, yet the flag is
        // already set, so no later call retries.
        GamificationUIManager.getInstance()?.beEventManager?.reportGameViewed(campaignId, loadTimeMs)
    }

    // ---------------------------------------------------------------
    // Back button
    // ---------------------------------------------------------------

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // ---------------------------------------------------------------
    // JsBridgeListener callbacks
    // ---------------------------------------------------------------

    override fun onClose() {
        // Sets the trigger before finish so the dismiss event in onDestroy reports a UI button
        // close.
        dismissTrigger = "UI_BUTTON"
        finish()
    }

    override fun onOpenDeepLink(deepLink: String) {
        Log.d(TAG, "onOpenDeepLink: $deepLink")
        // Only the trigger is recorded; this method does not finish the Activity.
        dismissTrigger = "CTA_REDIRECT"
    }

    override fun onOpenWallet() {
        Log.d(TAG, "onOpenWallet")
        val uiManager = GamificationUIManager.getInstance() ?: return
        val walletUrl = uiManager.walletUrl ?: return
        // The wallet opens with an empty campaign id and this screen's deep-link flag; a missing
        // manager or wallet URL returns without opening anything.
        val config = NudgeConfiguration(
            url = walletUrl,
            campaignId = "",
            closeOnDeepLink = closeOnDeepLink
        )
        uiManager.openCampaign(this, config)
    }

    override fun onOpenWebLink(url: String) {
        Log.d(TAG, "onOpenWebLink: ${url.take(80)}")
    }

    override fun onShare(text: String?, imageUrl: String?, channelName: String?) {
    }

    override fun onOpenCgWebView(url: String, campaignId: String?) {
        Log.d(TAG, "onOpenCgWebView: url=${url.take(80)} campaignId=$campaignId")
    }

    override fun onDimensionsUpdate(heightPx: Int) {
        // No-op for fullscreen container
    }

    override fun onHideLoader() {
        hideLoader()
    }

    override fun onGamePlayed() {
        Log.d(TAG, "onGamePlayed → triggering resync")
        // The manager resync runs first, then the completion is reported with this screen's
        // campaignId.
        GamificationUIManager.getInstance()?.onGamePlayed()
        GamificationUIManager.getInstance()?.beEventManager?.reportGameCompleted(campaignId)
    }

    override fun onCampaignPlay() {
        GamificationUIManager.getInstance()?.beEventManager?.reportGamePlayed(campaignId)
    }

    override fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?) {
        // Uses the campaign id sent by the page, not this Activity's campaignId.
        GamificationUIManager.getInstance()?.beEventManager?.reportRewardSeen(rewardUserId, campaignId, rewardType)
    }

    override fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {
        Log.d(TAG, "onAnalyticsEvent: $eventName")
        GamificationAnalytics.sendEvent(eventName, campaignId, data)
    }

    override fun onDeepLinkEvent(data: Map<String, Any?>) {
        GamificationUIManager.getInstance()?.flowManager?.callback?.onDeepLinkEvent(data)
    }

    override fun onDestroy() {
        // Detached first so a late theme change cannot reload a destroyed WebView.
        themeObserver.detach()
        try {
            // Cancelling stops the timer from calling hideLoader after the WebView is destroyed;
            // any exception in this block is logged so super.onDestroy still runs.
            loadTimer?.cancel()
            GamificationAnalytics.sendWebViewEvent("WEBVIEW_DISMISS", campaignId, mapOf("dismiss_trigger" to dismissTrigger))
            webView.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "onDestroy failed: ${e.message}", e)
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CampaignActivity"
        const val EXTRA_URL = "url"
        const val EXTRA_CAMPAIGN_ID = "campaignId"
        const val EXTRA_CLOSE_ON_DEEP_LINK = "closeOnDeepLink"
        /**
         * Upper bound before the loader is hidden regardless of page readiness.
         */
        private const val LOAD_TIMEOUT_MS = 8_000L

        fun newIntent(
            context: Context,
            url: String,
            campaignId: String,
            closeOnDeepLink: Boolean = false
        ): Intent {
            // Fills the three extras that onCreate reads; an empty url makes the Activity finish
            // immediately.
            return Intent(context, CampaignActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_CAMPAIGN_ID, campaignId)
                putExtra(EXTRA_CLOSE_ON_DEEP_LINK, closeOnDeepLink)
            }
        }
    }
}
