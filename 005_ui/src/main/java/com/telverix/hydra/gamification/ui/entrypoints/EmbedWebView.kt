package com.telverix.hydra.gamification.ui.entrypoints

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.GamificationUIManager
import com.telverix.hydra.gamification.ui.R
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics
import com.telverix.hydra.gamification.ui.containers.NudgeConfiguration
import com.telverix.hydra.gamification.ui.webview.GamificationJsBridge
import com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper
import com.telverix.hydra.gamification.ui.webview.GamificationThemeObserver
import com.telverix.hydra.gamification.ui.webview.GamificationWebViewClient
import com.telverix.hydra.gamification.ui.webview.JsBridgeListener
import com.telverix.hydra.gamification.ui.webview.NestedScrollWebView
import com.telverix.hydra.gamification.ui.webview.WebViewHelper
import com.telverix.hydra.gamification.ui.webview.WebViewPool

/**
 * EMBED entry point — a scrollable WebView rendered inside the host page's view hierarchy.
 *
 * The WebView is taken from the WebView pool when one is available, otherwise created fresh.
 *
 * onDimensionsUpdate animates height changes.
 * onClose animates height to 0.
 */
class EmbedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), JsBridgeListener {

    companion object {
        private const val TAG = "EmbedWebView"
    }

    internal var webView: WebView? = null

    private var heightAnimator: ValueAnimator? = null
    private var isClosed = false
    private var isSpinTheWheel = false

    // dismissTrigger records what caused the close (✕ button, CTA redirect,
    // physical button). Default = physical.
    // lastAcceptedHeightPx and dimensionUpdateCount are reset on every bind().
    private var dismissTrigger: String = "PHYSICAL_BUTTON"
    private var lastTouchY: Float = 0f
    private var lastAcceptedHeightPx: Int = 0
    private var dimensionUpdateCount: Int = 0

    internal var entryPointData: EntryPointData? = null

    // Kept for theme-change reload
    private var boundUrl: String? = null

    // Set to true when we reload due to theme change so callbacks can be suppressed
    internal var isThemeReload = false

    /** Lambda-based theme observer — see [GamificationThemeObserver]. */
    private val themeObserver = GamificationThemeObserver { reloadForTheme() }

    // ── Lifecycle callbacks ───────────────────────────────────────────────────

    /** Fired when the WebView finishes loading. */
    var onEntryPointLoad: ((EntryPointData) -> Unit)? = null

    /** Fired when the container is tapped. */
    var onEntryPointClick: ((EntryPointData) -> Unit)? = null

    /** Fired when a game is played inside the embed. */
    var onGamePlayed: (() -> Unit)? = null

    /** Fired on ACTIVITY_CLICKED / BUTTON_CLICKED — used to track user interaction. */
    var onUserInteraction: ((EntryPointData) -> Unit)? = null

    /** Returns the campaign URL for a given campaignId.
     *  Falls back to the GamificationUIManager flow manager if unset or returning null. */
    var campaignUrlLookup: ((String) -> String?)? = null

    /** Returns the campaign TYPE for a given campaignId. Used alongside campaignUrlLookup. */
    var campaignTypeLookup: ((String) -> String?)? = null

    /**
     * Re-entrant: a second bind() tears down the previous WebView and animator before loading new
     * content. Returns early, leaving the container empty, when no campaign URL can be resolved.
     */
    fun bind(data: EntryPointData, activity: android.app.Activity) {
        // Reset close state — must happen FIRST so changeHeight isn't blocked
        // and updateDimensions can expand the embed after a re-open.
        isClosed = false
        // A running animator would keep writing heights, including 0 from an earlier close, after
        // the new content is bound.
        heightAnimator?.cancel()
        heightAnimator = null

        // Clean up previous WebView
        webView?.destroy()
        webView = null
        removeAllViews()

        val loadStartTimeMs = SystemClock.elapsedRealtime()
        entryPointData = data
        val embedContentId = data.mobile?.container?.bannerId
        // Report that content is being opened.
        GamificationUIManager.getInstance()?.beEventManager?.reportContentOpen(embedContentId, "embedded")
        val campaignId = data.mobile?.content?.firstOrNull()?.campaignId
        val url = campaignId?.let { id ->
            campaignUrlLookup?.invoke(id)
                ?: GamificationUIManager.getInstance()?.flowManager?.getCampaignUrl(id)
        } ?: run {
            Log.d(TAG, "bind: no campaign URL for id=${data.id} campaignId=$campaignId — skipping")
            return
        }

        boundUrl = url

        // ── Determine embed behaviour from campaign data ──────────────────
        val containerType = data.mobile?.container?.type
        val campaignType = campaignId?.let { id ->
            campaignTypeLookup?.invoke(id)
                ?: GamificationUIManager.getInstance()?.flowManager?.getCampaignType(id)
        }
        // Both "EMBEDDED" and "EMBED" container types are accepted for the spin-the-wheel check.
        isSpinTheWheel = campaignType == "spinthewheel" &&
                (containerType == "EMBEDDED" || containerType == "EMBED")

        // These values are reset here, after the URL check, so a bind() that exits early keeps the
        // values from the previous bind.
        lastAcceptedHeightPx = 0
        dimensionUpdateCount = 0

        Log.d(TAG, "bind: campaignType=$campaignType containerType=$containerType isSpinTheWheel=$isSpinTheWheel")

        // ── Initial placeholder height ────────────────────────────────────
        // BEFORE the SDK posts dimensions, the embed must occupy a sensible
        // height. Priority:
        //   1. Container `height` (dp, converted to px)
        //   2. `relativeHeight` (percentage of screen)
        //   3. `absoluteHeight` (dp from JSON, converted to px)
        //   4. Full-screen fallback
        val content = data.mobile?.content?.firstOrNull()
        val screenHeight = resources.displayMetrics.heightPixels
        val density = resources.displayMetrics.density
        val relativeHeight = content?.relativeHeight ?: 0.0
        val containerHeightDp = data.mobile?.container?.height?.toDoubleOrNull() ?: 0.0
        val absoluteHeightDp = content?.absoluteHeight ?: 0.0

        val initialHeightPx = when {
            // Example: a container height of "200" at density 2.0 gives 400px. A non-numeric
            // height string parses to 0.0 and falls through to the next option.
            containerHeightDp > 0 -> (containerHeightDp * density).toInt()
            // relativeHeight is a percentage: with screenHeight 2000 and relativeHeight 40, the
            // placeholder is 2000 * 40 / 100 = 800px.
            relativeHeight > 0 -> (screenHeight * relativeHeight / 100).toInt()
            absoluteHeightDp > 0 -> (absoluteHeightDp * density).toInt()
            else -> screenHeight
        }
        // When no layoutParams are set yet, the placeholder height is not applied at all.
        layoutParams?.let {
            it.height = initialHeightPx
            layoutParams = it
        }
        Log.d(TAG, "bind: initialHeight=${initialHeightPx}px (screen=$screenHeight isSpinTheWheel=$isSpinTheWheel)")

        // ── Acquire from pool or create fresh ────────────────────────────
        val pooled = WebViewPool.acquire(context)
        if (pooled != null) {
            webView = pooled
            Log.d(TAG, "bind: using pre-warmed WebView")
        } else {
            webView = NestedScrollWebView(context).also { wv ->
                WebViewHelper.configureWebView(wv)
                wv.isNestedScrollingEnabled = true
            }
            Log.d(TAG, "bind: using fresh WebView (pool empty)")
        }

        // The background is set before the page loads so the container colour matches the theme
        // while the page is blank.
        webView?.apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            
            // Use the theme-aware background color (gamification_card_bg provides correct white/dark-gray)
            val cardBg = GamificationThemeHelper.getColor(context, R.color.gamification_card_bg)
            setBackgroundColor(cardBg)
        }
        // Let the WebView's own scrolling take priority over the host page.
        (webView as? NestedScrollWebView)?.setPrioritizeInnerScroll(true)

        // The WebView is attached before the client, the bridge and loadUrl are set up; bind()
        // then loads it.
        addView(webView)

        // ── Wire WebViewClient ────────────────────────────────────────────
        val embedCampaignData = mapOf<String, Any>("entryPointId" to data.id, "webview_layout" to "EMBED")
        val resolvedCampaignId = campaignId
        webView?.webViewClient = GamificationWebViewClient(
            campaignData = embedCampaignData,
            onPageLoaded = {
                if (isThemeReload) {
                    // Theme-change reloads must not re-fire load callbacks
                    isThemeReload = false
                    // Only the page finish right after a theme reload is suppressed; any later
                    // navigation fires the load callbacks again.
                    return@GamificationWebViewClient
                }
                // onEntryPointLoad in GamificationUIManager fires BE event (LOAD [API])
                // and sends CAMPAIGN_LOAD analytics — do NOT duplicate here.
                onEntryPointLoad?.invoke(data)
                WebViewHelper.sendPageLoadEvents(
                    campaignId = resolvedCampaignId,
                    contentId = embedContentId,
                    displayFormat = "embed",
                    webviewLayout = "EMBED",
                    onSessionLoad = null,
                    onBEContentOpen = null,
                    log = { _, _, _ , _-> }
                )
            },
            loadStartTimeMs = loadStartTimeMs,
            onRenderCrashed = {
                // WebView's native renderer crashed — destroy and remove immediately.
                webView?.destroy()
                webView = null
                removeAllViews()
                Log.d(TAG, "onRenderProcessGone: WebView removed from Embed")
            },
        )

        // ── Wire JS bridge ────────────────────────────────────────────────
        webView?.addJavascriptInterface(
            GamificationJsBridge(context, activity, closeOnDeepLink = false, webView = webView, listener = this),
            "app"
        )

        // ── Build URL and load ────────────────────────────────────────────
        // Theme is injected at BUILD time so the user never sees a light → dark flash.
        val isDark = GamificationThemeHelper.isDarkMode(context)
        
        // Spin-the-wheel in an embedded container is loaded as non-embedded; reloadForTheme()
        // repeats the same rule so a theme reload keeps the same layout mode.
        val isEmbedded = !isSpinTheWheel
        val finalUrl = WebViewHelper.buildUrl(url, isDark, isEmbedded)
        WebViewHelper.logUrl(TAG, "bind EMBED (isEmbedded=$isEmbedded)", finalUrl)
        webView?.loadUrl(finalUrl)
    }

    /**
     * Animate the embed height to [targetHeightPx].
     * Once the embed is closed, the target is always 0.
     */
    fun changeHeight(targetHeightPx: Int) {
        // The previous animator is cancelled even when the new target is skipped as too small, so
        // the height stops mid-animation.
        heightAnimator?.cancel()

        // When closed, cap at 0.
        val effectiveTarget = if (isClosed) 0 else targetHeightPx.coerceAtLeast(0)

        // The animation starts from the current layoutParams height, so a cancelled animation
        // resumes from wherever it stopped rather than jumping.
        val currentHeight = layoutParams?.height ?: 0
        // Skip sub-pixel updates (noise from ResizeObserver on every re-layout).
        // Threshold is 0.5dp, but at least 1px.
        val threshold = (0.5f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        // Example: at density 2.75 the threshold is (0.5 * 2.75).toInt() = 1px, so a change from
        // 400 to 401 is ignored while 400 to 402 animates.
        if (Math.abs(currentHeight - effectiveTarget) <= threshold) return

        val animator = ValueAnimator.ofInt(currentHeight, effectiveTarget)
        animator.duration = 300L
        animator.addUpdateListener { anim ->
            layoutParams = layoutParams.also { it.height = anim.animatedValue as Int }
            invalidate()
        }
        animator.start()
        heightAnimator = animator
    }

    /** Stop animation & release the WebView (called on destroy). */
    fun destroy() {
        heightAnimator?.cancel()
        heightAnimator = null
        webView?.destroy()
        webView = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        themeObserver.attach(context)
    }

    override fun onDetachedFromWindow() {
        themeObserver.detach()
        super.onDetachedFromWindow()
        // The WebView is destroyed on every detach, so re-attaching this view requires a new
        // bind() to show content.
        destroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        newConfig?.let { themeObserver.onConfigurationChanged(it) }
    }

    /**
     * Re-loads the WebView with a URL that includes the theme parameter.
     * Called when the system theme changes.
     */
    private fun reloadForTheme() {
        val wv = webView ?: return
        val base = boundUrl ?: return
        // After a close the height stays at 0, so a reload would do nothing visible.
        if (isClosed) {
            Log.d(TAG, "theme changed → skipping reload, embed is closed")
            return
        }

        val bgColor = GamificationThemeHelper.getColor(context, R.color.gamification_card_bg)
        // Both the container and the WebView are recoloured so neither shows the old theme while
        // the new URL loads.
        setBackgroundColor(bgColor)
        wv.setBackgroundColor(bgColor)

        val isDark = GamificationThemeHelper.isDarkMode(context)

        val finalUrl = WebViewHelper.buildUrl(base, isDark, !isSpinTheWheel)
        WebViewHelper.logUrl(TAG, "theme change RELOAD", finalUrl)

        // The flag is consumed by the next onPageFinished, which then skips onEntryPointLoad and
        // the page-load events for this reload.
        isThemeReload = true
        wv.loadUrl(finalUrl)
    }

    // ── JsBridgeListener ──────────────────────────────────────────────────

    override fun onClose() {
        // ✕ button was tapped — animate to 0 and record UI_BUTTON as the trigger.
        isClosed = true
        // Overwrites any earlier CTA_REDIRECT, so the ✕ tap is always reported as UI_BUTTON.
        dismissTrigger = "UI_BUTTON"
        // The dismiss_trigger property carries UI_BUTTON / PHYSICAL_BUTTON / CTA_REDIRECT.
        val embedCampaignId = entryPointData?.mobile?.content?.firstOrNull()?.campaignId
        com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics.sendWebViewEvent(
            eventName = "WEBVIEW_DISMISS",
            campaignId = embedCampaignId,
            data = mapOf("dismiss_trigger" to dismissTrigger),
        )
        // isClosed is already true, so changeHeight targets 0 whatever argument is passed, and
        // later onDimensionsUpdate calls cannot expand the embed until the next bind().
        changeHeight(0)
    }

    override fun onOpenDeepLink(deepLink: String) {
        Log.d(TAG, "onOpenDeepLink: $deepLink")
        // Record CTA_REDIRECT as the dismiss trigger if a close event follows.
        dismissTrigger = "CTA_REDIRECT"
    }

    override fun onOpenWallet() {
        Log.d(TAG, "onOpenWallet")
        // Wallet opening is decoupled from the host via a runtime URL.
        val uiManager = GamificationUIManager.getInstance() ?: return
        val walletUrl = uiManager.walletUrl ?: return
        // The wallet needs an Activity; when the view's context is not one, nothing opens.
        val hostActivity = context as? android.app.Activity ?: return
        // The campaignId is empty because the wallet is opened by URL and is not tied to a
        // campaign.
        uiManager.openCampaign(hostActivity, NudgeConfiguration(url = walletUrl, campaignId = ""))
    }

    override fun onOpenWebLink(url: String) {
        Log.d(TAG, "onOpenWebLink: ${url.take(80)}")
    }

    override fun onDimensionsUpdate(heightPx: Int) {
        Log.d(TAG, "onDimensionsUpdate: (${heightPx}px)")
        changeHeight(heightPx)
    }

    override fun onHideLoader() {
        // Embed container does not have a loader view to hide.
    }

    override fun onShare(text: String?, imageUrl: String?, channelName: String?) {
        // Sharing is not handled by the embed.
    }

    override fun onGamePlayed() {
        onGamePlayed?.invoke()
    }

    override fun onCampaignPlay() {
        val data = entryPointData ?: return
        // No game-played event is reported if bind() never stored data or the content has no
        // campaignId.
        val activeCampaignId = data.mobile?.content?.firstOrNull()?.campaignId ?: return
        GamificationUIManager.getInstance()?.beEventManager?.reportGamePlayed(activeCampaignId)
    }

    override fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?) {
        GamificationUIManager.getInstance()?.beEventManager?.reportRewardSeen(
            rewardUserId = rewardUserId, campaignId = campaignId, rewardType = rewardType)
    }

    override fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {
        Log.d(TAG, "onAnalyticsEvent: $eventName")
        // Forward to the analytics pipeline
        val campaignId = entryPointData?.mobile?.content?.firstOrNull()?.campaignId
        // Every bridge event is forwarded; only the two click events also fire onUserInteraction.
        GamificationAnalytics.sendEvent(eventName, campaignId, data)
        when (eventName) {
            "ACTIVITY_CLICKED", "BUTTON_CLICKED" -> {
                entryPointData?.let { onUserInteraction?.invoke(it) }
            }
        }
    }

    override fun onDeepLinkEvent(data: Map<String, Any?>) {
        GamificationUIManager.getInstance()?.flowManager?.callback?.onDeepLinkEvent(data)
    }

    override fun onOpenCgWebView(url: String, campaignId: String?) {
        Log.d(TAG, "onOpenCgWebView: url=${url.take(80)} campaignId=$campaignId")
    }
}
