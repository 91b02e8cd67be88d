package com.telverix.hydra.gamification.ui.containers

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.telverix.hydra.gamification.ui.R
import com.telverix.hydra.gamification.ui.GamificationUIManager
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics
import com.telverix.hydra.gamification.ui.webview.GamificationJsBridge
import com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper
import com.telverix.hydra.gamification.ui.webview.GamificationThemeObserver
import com.telverix.hydra.gamification.ui.webview.GamificationWebViewClient
import com.telverix.hydra.gamification.ui.webview.JsBridgeListener
import com.telverix.hydra.gamification.ui.webview.WebViewHelper
import com.telverix.hydra.gamification.ui.webview.WebViewPool

/**
 * DialogCampaignActivity — transparent Activity that displays a gamification
 * campaign in a WebView as a middle-dialog overlay.
 *
 * The WebView from the layout is replaced by a pre-loaded or pooled WebView
 * when one is available.
 */
class DialogCampaignActivity : AppCompatActivity(), JsBridgeListener {

    private lateinit var rootLayout: RelativeLayout
    private lateinit var cardView: CardView
    private lateinit var webView: WebView

    private var campaignId: String = ""
    private var closeOnDeepLink: Boolean = false
    private var loadTimer: CountDownTimer? = null
    private var loadStartTimeMs: Long = 0L
    private var loadTimeLogged = false
    private var gameViewedFired = false
    private var dismissTrigger = "PHYSICAL_BUTTON"

    /** Animates card height changes requested by the web content. */
    private var heightAnimator: ValueAnimator? = null

    /** Re-applies theme and reloads the campaign WebView when system theme changes. */
    private val themeObserver = GamificationThemeObserver(
        onThemeChanged = { applyThemeAndReload() }
    )

    /**
     * Apply the flow manager's themeMode override on top of the given configuration
     * so this Activity renders in the correct mode from its very first frame.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Treat a null override as an empty base so the night-mode override can still apply.
        val base = overrideConfiguration ?: Configuration()
        super.applyOverrideConfiguration(
            GamificationThemeHelper.getNightModeOverride(base) ?: base
        )
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_CAMPAIGN_ID = "campaignId"
        const val EXTRA_CLOSE_ON_DEEP_LINK = "closeOnDeepLink"
        const val EXTRA_ABSOLUTE_HEIGHT = "absoluteHeight"
        const val EXTRA_RELATIVE_HEIGHT = "relativeHeight"
        const val EXTRA_OPACITY = "opacity"

        private const val LOAD_TIMEOUT_MS = 8000L
        private const val TAG = "DialogCampaign"

        fun newIntent(
            context: Context,
            url: String,
            campaignId: String,
            closeOnDeepLink: Boolean = false,
            absoluteHeight: Double = 0.0,
            relativeHeight: Double = 0.0,
            opacity: Double = 0.5
        ): Intent {
            return Intent(context, DialogCampaignActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_CAMPAIGN_ID, campaignId)
                putExtra(EXTRA_CLOSE_ON_DEEP_LINK, closeOnDeepLink)
                putExtra(EXTRA_ABSOLUTE_HEIGHT, absoluteHeight)
                putExtra(EXTRA_RELATIVE_HEIGHT, relativeHeight)
                putExtra(EXTRA_OPACITY, opacity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sync AppCompat's night mode to match the campaign's themeMode BEFORE super.onCreate()
        // so the system applies the correct configuration from the very first frame.
        val targetMode = GamificationThemeHelper.getAppCompatNightMode()
        val themeMode = GamificationUIManager.getInstance()?.flowManager?.themeMode
        android.util.Log.d(TAG, "onCreate: nightMode=$targetMode themeMode=$themeMode")
        // localNightMode must be set before super.onCreate so the first inflated frame already
        // uses the campaign's theme; a null target leaves the app's own night mode in place.
        targetMode?.let { delegate.localNightMode = it }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gamification_dialog)

        rootLayout = findViewById(R.id.gamification_dialog_root)
        cardView = findViewById(R.id.gamification_dialog_card)

        // Apply theme-aware backgrounds
        val scrimColor = GamificationThemeHelper.getColor(this, R.color.gamification_scrim)
        val cardBg = GamificationThemeHelper.getColor(this, R.color.gamification_card_bg)
        rootLayout.setBackgroundColor(scrimColor)
        cardView.setCardBackgroundColor(cardBg)

        val prebuiltWebView = findViewById<WebView>(R.id.gamification_webview)
        webView = prebuiltWebView

        // Match WebView background to card so it's not white behind the card
        webView.setBackgroundColor(cardBg)

        campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID) ?: ""
        closeOnDeepLink = intent.getBooleanExtra(EXTRA_CLOSE_ON_DEEP_LINK, false)

        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val absoluteHeight = intent.getDoubleExtra(EXTRA_ABSOLUTE_HEIGHT, 0.0)
        val relativeHeight = intent.getDoubleExtra(EXTRA_RELATIVE_HEIGHT, 0.0)
        val opacity = intent.getDoubleExtra(EXTRA_OPACITY, 0.5)

        // An empty or missing URL has nothing to show; finish before any WebView, observer or
        // timer is set up, so onDestroy's cleanup calls cancel nothing.
        if (url.isEmpty()) {
            finish()
            return
        }

        // Set backdrop opacity
        val alpha = (255 * opacity).toInt().coerceIn(0, 255)
        rootLayout.background?.alpha = alpha

        // Calculate card height
        val screenHeight = getScreenHeight()
        val cardHeightPx = calculateHeight(screenHeight, absoluteHeight, relativeHeight)
        val cardParams = cardView.layoutParams
        cardParams.height = cardHeightPx
        cardView.layoutParams = cardParams

        // Tap outside card to dismiss
        rootLayout.setOnClickListener { finish() }
        // An empty listener keeps taps on the card from reaching rootLayout, which would otherwise
        // dismiss the dialog.
        cardView.setOnClickListener { /* consume click */ }

        // Taken before setupWebView so the client and later load-time reports share this start
        // time unless a preload time replaces it.
        loadStartTimeMs = SystemClock.elapsedRealtime()
        setupWebView(url)
        themeObserver.attach(this)
        // The timeout is the fallback reveal: if no load or hide signal arrives within
        // LOAD_TIMEOUT_MS (8 s), the WebView is shown anyway.
        startLoadTimeout()
    }

    /**
     * Calculates the card height in pixels from configured values.
     */
    private fun calculateHeight(screenHeight: Int, absoluteHeight: Double, relativeHeight: Double): Int {
        // relativeHeight wins over absoluteHeight. relativeHeight is a percentage of screen
        // height: 40 on a 2000 px screen gives 800 px. absoluteHeight is in dp: 300 at density 2.0
        // gives 600 px. With neither positive, the default is screenHeight / 1.4, about 1428 px
        // for 2000.
        return when {
            relativeHeight > 0 -> (screenHeight * (relativeHeight / 100)).toInt()
            absoluteHeight > 0 -> (absoluteHeight * resources.displayMetrics.density).toInt()
            else -> (screenHeight / 1.4).toInt()
        }
    }

    @Suppress("DEPRECATION")
    private fun getScreenHeight(): Int {
        val metrics = android.util.DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * Fires when the day/night appearance changes while this Activity is active.
     *
     * If the target night mode differs from the current one it is applied via the
     * delegate; otherwise the colours are re-applied and the WebView is reloaded
     * with the correct dark-mode flag.
     */
    private fun applyThemeAndReload() {
        // Setting a different localNightMode lets AppCompat apply the new configuration itself.
        val targetMode = GamificationThemeHelper.getAppCompatNightMode()
        // When AppCompat still has to switch night mode, it applies the new configuration itself,
        // so recolouring and reloading here would be wasted work; return early and let that change
        // take effect.
        if (targetMode != null && delegate.localNightMode != targetMode) {
            android.util.Log.d(TAG, "theme changed → applying localNightMode=$targetMode")
            delegate.localNightMode = targetMode
            return
        }

        android.util.Log.d(TAG, "theme changed → re-applying colours and reloading campaign")

        // Re-apply theme colours
        val scrimColor = GamificationThemeHelper.getColor(this, R.color.gamification_scrim)
        val cardBg = GamificationThemeHelper.getColor(this, R.color.gamification_card_bg)
        rootLayout.setBackgroundColor(scrimColor)
        cardView.setCardBackgroundColor(cardBg)
        webView.setBackgroundColor(cardBg)
        // setBackgroundColor replaces the background drawable, so the scrim alpha from the intent
        // opacity must be re-applied after it; the same order is needed in onCreate.
        val opacity = intent.getDoubleExtra(EXTRA_OPACITY, 0.5)
        rootLayout.background?.alpha = (255 * opacity).toInt().coerceIn(0, 255)

        // Reload the campaign URL so the loaded HTML picks up the new dark/light theme
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        val isDark = GamificationThemeHelper.isDarkMode(this)
        val urlWithParam = WebViewHelper.buildUrl(url, isDarkMode = isDark, isEmbedded = false)
        WebViewHelper.logUrl(TAG, "theme change RELOAD", urlWithParam)
        webView.loadUrl(urlWithParam)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(url: String) {
        // Try pre-loaded WebView first (from idle pre-loading)
        val preloaded = GamificationUIManager.getInstance()?.takePreloadedWebView()
        // A preloaded WebView skips the final buildUrl/loadUrl below, so its content is assumed to
        // be loading already; it stays INVISIBLE until hideLoader runs, via the client's onLoaded,
        // the bridge, or the load timeout.
        if (preloaded != null) {
            // Replace the layout WebView with the pre-loaded one
            val parent = webView.parent as? android.view.ViewGroup
            val layoutParams = webView.layoutParams
            parent?.removeView(webView)
            // The layout WebView is destroyed only after being detached, and the layout params are
            // captured first so the replacement takes the same size and position in the card.
            webView.destroy()
            webView = preloaded
            webView.visibility = View.INVISIBLE
            parent?.addView(webView, layoutParams)

            // Re-attach JS bridge to the new context
            webView.removeJavascriptInterface("app")
            webView.addJavascriptInterface(
                GamificationJsBridge(this, this, closeOnDeepLink, webView, listener = this),
                "app"
            )

            // Start load timer from pre-load time (for accurate analytics)
            loadStartTimeMs = GamificationUIManager.getInstance()?.preloadStartTimeMs ?: loadStartTimeMs
            android.util.Log.d(TAG, "setupWebView: using pre-loaded WebView")

            // Match WebView background to card so it's not white behind the card
            val cardBgColor = GamificationThemeHelper.getColor(this, R.color.gamification_card_bg)
            webView.setBackgroundColor(cardBgColor)

            val dimensions = mapOf("campaignId" to campaignId, "webview_layout" to "MIDDLE_DIALOG")
            webView.webViewClient = GamificationWebViewClient(
                campaignData = dimensions,
                onPageLoaded = { hideLoader() },
                onAnalyticsEvent = { eventName, data -> GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data) },
                loadStartTimeMs = loadStartTimeMs
            )
            // A JavaScript interface only takes effect on the next page load, so reload the page
            // to bind the bridge to this Activity.
            webView.reload()
            return
        }

        // Otherwise try a pre-warmed WebView from the pool
        val pooledWebView = WebViewPool.acquire(applicationContext)
        if (pooledWebView != null) {
            // Replace the layout WebView with the pre-warmed one
            val parent = webView.parent as? android.view.ViewGroup
            val layoutParams = webView.layoutParams
            parent?.removeView(webView)
            webView.destroy()
            webView = pooledWebView
            parent?.addView(webView, layoutParams)
            android.util.Log.d(TAG, "setupWebView: using pre-warmed WebView")
        } else {
            WebViewHelper.configureWebView(webView)
            android.util.Log.d(TAG, "setupWebView: using fresh WebView (pool empty)")
        }

        // Match WebView background to card so it's not white behind the card
        val cardBgColor = GamificationThemeHelper.getColor(this, R.color.gamification_card_bg)
        webView.setBackgroundColor(cardBgColor)

        val dimensions = mapOf("campaignId" to campaignId, "webview_layout" to "MIDDLE_DIALOG")
        webView.webViewClient = GamificationWebViewClient(
            campaignData = dimensions,
            onPageLoaded = { hideLoader() },
            onAnalyticsEvent = { eventName, data -> GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data) },
            loadStartTimeMs = loadStartTimeMs
        )

        webView.addJavascriptInterface(
            GamificationJsBridge(this, this, closeOnDeepLink, webView, listener = this),
            "app"
        )

        val isDark = GamificationThemeHelper.isDarkMode(this)
        val finalUrl = WebViewHelper.buildUrl(url, isDarkMode = isDark, isEmbedded = false)
        WebViewHelper.logUrl(TAG, "DIALOG_ACTIVITY fallback", finalUrl)
        webView.loadUrl(finalUrl)
    }

    private fun startLoadTimeout() {
        // The interval equals the total, so onTick does no work and only onFinish matters.
        loadTimer = object : CountDownTimer(LOAD_TIMEOUT_MS, LOAD_TIMEOUT_MS) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() { hideLoader() }
        }.start()
    }

    private fun hideLoader() {
        // hideLoader can run several times (client, bridge, timer); the flags make logging and the
        // game-viewed report happen only once, while showing the view again does no harm.
        loadTimer?.cancel()
        if (!loadTimeLogged) {
            loadTimeLogged = true
            val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
            android.util.Log.d(TAG, "Container load time: ${loadTimeMs}ms (campaignId=$campaignId, layout=MIDDLE_DIALOG)")
        }
        fireGameViewedIfNeeded()
        webView.visibility = View.VISIBLE
    }

    /**
     * Reports the game-viewed event with the load time to the BE event manager.
     * Guard ensures it fires at most once per container lifecycle.
     */
    private fun fireGameViewedIfNeeded() {
        // The flag is set before reporting, so a report that fails or is skipped because the
        // manager is null is never retried.
        if (gameViewedFired) return
        gameViewedFired = true

        val now = SystemClock.elapsedRealtime()
        val loadTimeMs = now - loadStartTimeMs
        GamificationUIManager.getInstance()?.beEventManager?.reportGameViewed(
            campaignId = campaignId,
            loadTimeMs = loadTimeMs
        )
    }

    fun changeHeight(targetHeightPx: Int) {
        val params = cardView.layoutParams

        val oldHeight = params.height

        // Cancel any existing height animation
        heightAnimator?.cancel()

        // Animate size change
        val animator = ValueAnimator.ofInt(oldHeight, targetHeightPx).apply {
            duration = 300
            addUpdateListener { animation ->
                val cardHeight = animation.animatedValue as Int
                val cardParams = cardView.layoutParams
                cardParams.height = cardHeight
                cardView.layoutParams = cardParams
            }
        }
        animator.start()
        heightAnimator = animator
    }

    override fun onDestroy() {
        themeObserver.detach()
        // Failures during cleanup are logged and swallowed so that super.onDestroy is always
        // reached.
        try {
            loadTimer?.cancel()
            heightAnimator?.cancel()
            // dismissTrigger defaults to PHYSICAL_BUTTON; onClose and onOpenDeepLink overwrite it,
            // so the last trigger seen before destroy is the one reported.
            GamificationAnalytics.sendWebViewEvent("WEBVIEW_DISMISS", campaignId, mapOf("dismiss_trigger" to dismissTrigger))
            webView.destroy()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "onDestroy failed: ${e.message}", e)
        }
        super.onDestroy()
    }

    override fun onClose() {
        dismissTrigger = "UI_BUTTON"
        finish()
    }

    override fun onOpenDeepLink(deepLink: String) {
        android.util.Log.d(TAG, "onOpenDeepLink: $deepLink")
        // This records only the dismiss reason; the Activity stays open here.
        dismissTrigger = "CTA_REDIRECT"
    }

    override fun onOpenWallet() {
        android.util.Log.d(TAG, "onOpenWallet")
        val manager = GamificationUIManager.getInstance() ?: return
        val walletUrl = manager.walletUrl ?: return
        // The wallet opens as a campaign of its own, keeping this campaign's deep-link close.
        val nudge = NudgeConfiguration(
            url = walletUrl,
            campaignId = "",
            closeOnDeepLink = closeOnDeepLink
        )
        manager.openCampaign(this, nudge)
    }

    override fun onOpenWebLink(url: String) {
        android.util.Log.d(TAG, "onOpenWebLink: ${url.take(80)}")
    }

    override fun onDimensionsUpdate(heightPx: Int) {
        android.util.Log.d(TAG, "onDimensionsUpdate: ${heightPx}px")
        changeHeight(heightPx)
    }

    override fun onHideLoader() {
        hideLoader()
    }

    override fun onShare(text: String?, imageUrl: String?, channelName: String?) {
    }

    override fun onGamePlayed() {
        // Trigger a resync now that a game was played
        android.util.Log.d(TAG, "onGamePlayed → triggering resync")
        GamificationUIManager.getInstance()?.onGamePlayed()
        // Enqueue BE event: game completed
        GamificationUIManager.getInstance()?.beEventManager?.reportGameCompleted(
            campaignId = campaignId
        )
    }

    /**
     * Called when the player taps "play" within the campaign.
     * Reports the game-played event to the BE event manager.
     */
    override fun onCampaignPlay() {
        GamificationUIManager.getInstance()?.beEventManager?.reportGamePlayed(
            campaignId = campaignId
        )
    }

    /**
     * Called when a reward is shown to the player.
     * Reports the reward-seen event to the BE event manager.
     */
    override fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?) {
        GamificationUIManager.getInstance()?.beEventManager?.reportRewardSeen(
            rewardUserId = rewardUserId,
            campaignId = campaignId,
            rewardType = rewardType
        )
    }

    override fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {
        // Forward web-layer analytics events from the bridge
        android.util.Log.d(TAG, "onAnalyticsEvent: $eventName")
        GamificationAnalytics.sendEvent(eventName, campaignId, data)
    }

    override fun onDeepLinkEvent(data: Map<String, Any?>) {
        // Route deep link data up to the host app callback
        GamificationUIManager.getInstance()
            ?.flowManager
            ?.callback
            ?.onDeepLinkEvent(data)
    }

    override fun onOpenCgWebView(url: String, campaignId: String?) {
        android.util.Log.d(TAG, "onOpenCgWebView: url=${url.take(80)} campaignId=$campaignId")
    }

}
