/*
 * Shows a gamification campaign as a centered modal dialog: a card holding a WebView, with a
 * dimmed backdrop and a close button. onCreate reads the campaign id and deep-link flag from the
 * arguments. onViewCreated then colours and sizes the card, chooses a WebView (preloaded, pooled
 * or the inflated one) and starts an 8-second timer. The page-load callback, the JS bridge's
 * hide-loader call or the timer, whichever comes first, reveals the WebView and reports the
 * game-viewed event once. As the bridge listener, the fragment lets web content resize the card,
 * close the dialog and report events, and dismissal sends one dismiss event before calling
 * onDismissed.
 */
package com.telverix.hydra.gamification.ui.containers

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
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
 * Campaign container as a DialogFragment — modal overlay for MIDDLE_DIALOG layout.
 *
 * Has a close button, transparent background, dim overlay, and dialog-specific
 * dimension logic (absolute_height, relative_height).
 *
 * Supports height animation via [changeHeight] for WebView dimension sync.
 */
class DialogCampaignFragment : DialogFragment(), JsBridgeListener {

    /**
     * Read from arguments in onCreate, empty if absent; tags every analytics and backend report
     * sent from this dialog.
     */
    private var campaignId: String = ""
    private var closeOnDeepLink = false
    /**
     * Fallback that reveals the WebView after LOAD_TIMEOUT_MS; cancelled in hideLoader and
     * onDismiss.
     */
    private var loadTimer: CountDownTimer? = null
    /**
     * Base for the load-time log and the game-viewed duration; overwritten with the preload start
     * time when a preloaded WebView is adopted.
     */
    private var loadStartTimeMs: Long = 0L
    /**
     * Keeps the load-time log to one line although hideLoader can be reached from three paths.
     */
    private var loadTimeLogged = false
    private var gameViewedFired = false
    /**
     * Stays at this value unless onClose or onOpenDeepLink changes it, and is read once in
     * onDismiss.
     */
    private var dismissTrigger = "PHYSICAL_BUTTON"
    /**
     * Kept so a newer height change or a dismissal can cancel an animation still running.
     */
    private var heightAnimator: ValueAnimator? = null
    /**
     * Makes the dismiss analytics and onDismissed run once even if onDismiss is called again.
     */
    private var dismissed = false
    /**
     * Attached in onViewCreated and detached in onDestroyView, so theme reloads only happen while
     * the view exists.
     */
    private val themeObserver = GamificationThemeObserver { applyThemeAndReload() }

    /**
     * Starts as the inflated view but may be swapped for a preloaded or pooled instance in
     * setupWebView; touching it before onViewCreated throws.
     */
    private lateinit var webView: WebView

    /** Called when the dialog is dismissed, with the campaignId. */
    var onDismissed: ((String) -> Unit)? = null

    /**
     * Its height is set from calculateHeight and later animated by changeHeight.
     */
    private lateinit var cardView: CardView

    companion object {
        private const val TAG = "DialogCampaign"
        const val FRAGMENT_TAG = "DialogCampaignFragment"
        private const val ARG_URL = "url"
        private const val ARG_CAMPAIGN_ID = "campaignId"
        private const val ARG_CLOSE_ON_DEEP_LINK = "closeOnDeepLink"
        private const val ARG_ABSOLUTE_HEIGHT = "absoluteHeight"
        private const val ARG_RELATIVE_HEIGHT = "relativeHeight"
        private const val ARG_OPACITY = "opacity"
        private const val LOAD_TIMEOUT_MS = 8_000L

        /**
         * Puts every setting in the arguments Bundle so it survives the system recreating the
         * fragment; zero heights mean the screenHeight / 1.4 fallback, and opacity 0.5 becomes the
         * dim amount.
         */
        fun newInstance(
            url: String,
            campaignId: String,
            closeOnDeepLink: Boolean = false,
            absoluteHeight: Double = 0.0,
            relativeHeight: Double = 0.0,
            opacity: Double = 0.5,
        ): DialogCampaignFragment {
            return DialogCampaignFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_CAMPAIGN_ID, campaignId)
                    putBoolean(ARG_CLOSE_ON_DEEP_LINK, closeOnDeepLink)
                    putDouble(ARG_ABSOLUTE_HEIGHT, absoluteHeight)
                    putDouble(ARG_RELATIVE_HEIGHT, relativeHeight)
                    putDouble(ARG_OPACITY, opacity)
                }
            }
        }
    }

    /**
     * Clones the inflater onto the SDK's themed context so the dialog's views resolve colours from
     * that theme rather than the host activity's.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): android.view.LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        val themedContext = com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper.getThemedContext(inflater.context)
        return inflater.cloneInContext(themedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the defaults stay: empty campaign id and no close on deep link.
        arguments?.let { args ->
            campaignId = args.getString(ARG_CAMPAIGN_ID, "")
            closeOnDeepLink = args.getBoolean(ARG_CLOSE_ON_DEEP_LINK, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_gamification_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cardView = view.findViewById(R.id.gamification_dialog_card)
        webView = view.findViewById(R.id.gamification_webview)

        // Theme is isolated via cloned LayoutInflater in onGetLayoutInflater()
        val ctx = view.context
        val cardBg = GamificationThemeHelper.getColor(ctx, R.color.gamification_card_bg)
        cardView.setCardBackgroundColor(cardBg)
        webView.setBackgroundColor(cardBg)
        view.findViewById<ImageView>(R.id.gamification_dialog_close).setOnClickListener {
            onClose()
        }

        // A missing URL dismisses before window setup, WebView loading or the timer; the close
        // button listener is already attached by then.
        val url = arguments?.getString(ARG_URL) ?: run {
            dismiss()
            return
        }

        val absoluteHeight = arguments?.getDouble(ARG_ABSOLUTE_HEIGHT, 0.0) ?: 0.0
        val relativeHeight = arguments?.getDouble(ARG_RELATIVE_HEIGHT, 0.0) ?: 0.0
        val opacity = arguments?.getDouble(ARG_OPACITY, 0.5) ?: 0.5

        // Physical dim overlay (opacity-based, transparent content background)
        dialog?.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // The opacity goes straight to the window dim, e.g. 0.5 darkens the screen behind by
            // half.
            window.setDimAmount(opacity.toFloat())
            // Full width with wrapped height, so the card's own height decides how tall the dialog
            // is.
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            window.setGravity(Gravity.CENTER)
        }
        dialog?.setCanceledOnTouchOutside(true)

        // getScreenHeight gives null when the fragment has no activity, and then the dialog
        // dismisses instead of sizing.
        val screenHeight = getScreenHeight() ?: run {
            dismiss()
            return
        }
        val finalHeight = calculateHeight(screenHeight, absoluteHeight, relativeHeight)

        // This starting height is what changeHeight animates away from later.
        cardView.layoutParams = cardView.layoutParams.apply { height = finalHeight }

        // Recorded before setupWebView, which may replace it with the preload start time.
        loadStartTimeMs = SystemClock.elapsedRealtime()

        setupWebView(url)

        // Re-apply colors and reload when theme changes
        themeObserver.attach(requireContext())
        // Started last, so a page that never reports loading is still revealed after 8 seconds.
        startLoadTimeout()
    }

    /**
     * Height rules:
     * - relative_height > 0  → screenHeight * fraction
     * - absolute_height > 0  → convert dp to px
     * - both empty           → fallback: screenHeight / 1.4
     */
    private fun calculateHeight(screenHeight: Int, absoluteHeight: Double, relativeHeight: Double): Int {
        // Relative height is a percent and wins when both are set: screen 2000px with relative 60
        // gives 1200px; absolute 300dp at density 2.75 gives 825px; both zero or negative gives
        // 2000 / 1.4 = 1428px.
        return when {
            relativeHeight > 0 -> (screenHeight * (relativeHeight / 100)).toInt()
            absoluteHeight > 0 -> (absoluteHeight * resources.displayMetrics.density).toInt()
            else -> (screenHeight / 1.4).toInt()
        }
    }

    /**
     * Reads the display's pixel height through the deprecated defaultDisplay metrics on the host
     * activity.
     */
    private fun getScreenHeight(): Int? {
        val act = activity ?: return null
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        act.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * Theme changed at runtime — re-apply WebView background colours and reload
     * the campaign URL built for the current light/dark mode.
     */
    private fun applyThemeAndReload() {
        Log.d(TAG, "theme changed → re-applying colours and reloading campaign")
        // requireContext throws if the fragment is detached; the observer is detached in
        // onDestroyView before that can happen.
        val ctx = requireContext()
        val cardBg = GamificationThemeHelper.getColor(ctx, R.color.gamification_card_bg)
        cardView.setCardBackgroundColor(cardBg)
        webView.setBackgroundColor(cardBg)
        // Rebuilds from the base URL in the arguments, not the loaded one, so the dark-mode flag
        // in the URL matches the new theme.
        val baseUrl = arguments?.getString(ARG_URL) ?: return
        val isDarkMode = GamificationThemeHelper.isDarkMode(ctx)
        val url = WebViewHelper.buildUrl(baseUrl, isDarkMode, false)
        WebViewHelper.logUrl(TAG, "theme change RELOAD", url)
        webView.loadUrl(url)
    }

    /**
     * Uses a preloaded WebView from the manager first, then a pooled one, then the inflated one;
     * only the last two load the URL here.
     */
    private fun setupWebView(url: String) {
        val ctx = context ?: return
        val act = activity ?: return

        val sdkManager = GamificationUIManager.getInstance()

        // Priority 1: Real pre-loaded WebView (instant — already loaded with content)
        val prelaoded = sdkManager?.takePreloadedWebView()
        // The swap keeps the old view's index and layout params so the replacement sits in the
        // same place inside the card.
        if (prelaoded != null) {
            val parent = webView.parent as? ViewGroup
            val index = parent?.indexOfChild(webView) ?: 0
            val params = webView.layoutParams
            parent?.removeView(webView)
            webView.destroy()
            webView = prelaoded
            // Kept invisible until hideLoader, so any content shown before the reveal stays
            // hidden.
            webView.visibility = View.INVISIBLE
            parent?.addView(webView, index, params)

            // Remove stale bridge, add fresh one bound to this container
            webView.removeJavascriptInterface("app")
            webView.addJavascriptInterface(
                GamificationJsBridge(ctx, act, closeOnDeepLink, webView, this),
                "app"
            )

            // Inherit load start time from preload so containerLoadTime = START→hideLoader
            loadStartTimeMs = GamificationUIManager.getInstance()?.preloadStartTimeMs ?: loadStartTimeMs
            Log.d(TAG, "setupWebView: using pre-loaded WebView")

            // Re-apply theme colors — light/dark may have changed since preload
            webView.setBackgroundColor(GamificationThemeHelper.getColor(ctx, R.color.gamification_card_bg))

            // Update WebViewClient to use this container's hideLoader + loadStartTimeMs
            webView.webViewClient = GamificationWebViewClient(
                campaignData = mapOf("campaignId" to campaignId, "webview_layout" to "MIDDLE_DIALOG"),
                onPageLoaded = { hideLoader() },
                onAnalyticsEvent = { eventName, data ->
                    GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data)
                },
                loadStartTimeMs = loadStartTimeMs,
                onRenderCrashed = {
                    try { webView.visibility = View.GONE } catch (e: Exception) {
                        Log.e(TAG, "onRenderCrashed: ${e.message}", e)
                    }
                },
            )
            // Already loaded — onPageFinished won't fire again
            return
        }

        // Priority 2: Pre-warmed fresh WebView (no content yet)
        val prewarmed = WebViewPool.acquire(ctx)
        // A pooled WebView is swapped in the same way, but it stays visible and gets no
        // configureWebView call here.
        if (prewarmed != null) {
            val parent = webView.parent as? ViewGroup
            val index = parent?.indexOfChild(webView) ?: 0
            val params = webView.layoutParams
            parent?.removeView(webView)
            webView.destroy()
            webView = prewarmed
            parent?.addView(webView, index, params)
            Log.d(TAG, "setupWebView: using pre-warmed WebView")
        } else {
            // Only the inflated WebView is configured here, since neither other path calls
            // configureWebView.
            WebViewHelper.configureWebView(webView)
            Log.d(TAG, "setupWebView: using fresh WebView (pool empty)")
        }

        webView.setBackgroundColor(GamificationThemeHelper.getColor(ctx, R.color.gamification_card_bg))

        // Page completion calls hideLoader; a renderer crash hides the WebView and logs any
        // failure instead of throwing.
        webView.webViewClient = GamificationWebViewClient(
            campaignData = mapOf("campaignId" to campaignId, "webview_layout" to "MIDDLE_DIALOG"),
            onPageLoaded = { hideLoader() },
            onAnalyticsEvent = { eventName, data ->
                GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data)
            },
            loadStartTimeMs = loadStartTimeMs,
            onRenderCrashed = {
                try { webView.visibility = View.GONE } catch (e: Exception) {
                    Log.e(TAG, "onRenderCrashed: ${e.message}", e)
                }
            },
        )
        // Exposes this fragment to page scripts as app, so bridge calls arrive at the
        // JsBridgeListener methods below.
        webView.addJavascriptInterface(
            GamificationJsBridge(ctx, act, closeOnDeepLink, webView, this),
            "app",
        )
        // Build the URL for the current light/dark mode
        val isDarkMode = GamificationThemeHelper.isDarkMode(ctx)
        // Shadows the parameter, adding the dark-mode flag to the base URL before loading.
        val url = WebViewHelper.buildUrl(url, isDarkMode, false)
        WebViewHelper.logUrl(TAG, "DIALOG_FRAGMENT fallback", url)
        webView.loadUrl(url)
    }

    private fun startLoadTimeout() {
        // The interval equals the whole duration, so onTick does nothing and only onFinish
        // matters.
        loadTimer = object : CountDownTimer(LOAD_TIMEOUT_MS, LOAD_TIMEOUT_MS) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() { hideLoader() }
        }.start()
    }

    /**
     * Reached from page load, the JS bridge and the timer; cancelling the timer and the one-time
     * guards mean repeat calls only set visibility again.
     */
    private fun hideLoader() {
        loadTimer?.cancel()

        if (!loadTimeLogged) {
            loadTimeLogged = true
            val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
            Log.d(TAG, "Container load time: ${loadTimeMs}ms (campaignId=$campaignId, layout=MIDDLE_DIALOG)")
        }

        fireGameViewedIfNeeded()

        webView.visibility = View.VISIBLE
    }

    private fun fireGameViewedIfNeeded() {
        if (gameViewedFired) return
        gameViewedFired = true

        // Measured separately from the log above, so the reported time can be slightly later when
        // both run in one call.
        val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
        GamificationUIManager.getInstance()
            ?.beEventManager
            ?.reportGameViewed(campaignId, loadTimeMs)
    }

    /**
     * Animate dialog height change — called when WebView reports dimensions.
     */
    fun changeHeight(targetHeightPx: Int) {
        // Starting from the current layout height lets an interrupted animation continue from
        // where it stopped rather than jump.
        val currentHeight = cardView.layoutParams.height
        heightAnimator?.cancel()
        heightAnimator = ValueAnimator.ofInt(currentHeight, targetHeightPx).apply {
            // Each update reassigns the layout params so the card lays out again at the
            // interpolated height.
            duration = 300L
            addUpdateListener { anim ->
                cardView.layoutParams = cardView.layoutParams.apply { height = anim.animatedValue as Int }
            }
            start()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A repeat call skips the analytics and callback but still lets the base class finish
        // dismissing.
        if (dismissed) { super.onDismiss(dialog); return }
        dismissed = true
        // Errors from analytics or the listener are logged so super.onDismiss below always runs.
        try {
            loadTimer?.cancel()
            heightAnimator?.cancel()
            GamificationAnalytics.sendWebViewEvent(
                "WEBVIEW_DISMISS",
                campaignId,
                mapOf("dismiss_trigger" to dismissTrigger),
            )
            onDismissed?.invoke(campaignId)
        } catch (e: Exception) {
            Log.e(TAG, "onDismiss failed: ${e.message}", e)
        }
        super.onDismiss(dialog)
    }

    // Clean up the theme observer and the WebView
    override fun onDestroyView() {
        // Detaching first stops a late theme change from reloading a destroyed WebView.
        themeObserver.detach()
        try { webView.destroy() } catch (e: Exception) {
            Log.e(TAG, "onDestroyView failed: ${e.message}", e)
        }
        super.onDestroyView()
    }

    private fun dismissSafely() {
        try {
            // Checking isAdded skips dismiss when detached, and any exception from dismiss is
            // logged, not thrown.
            if (isAdded) dismiss()
        } catch (e: Exception) {
            Log.e(TAG, "dismissSafely failed: ${e.message}", e)
        }
    }

    // JsBridgeListener implementation
    override fun onClose() { dismissTrigger = "UI_BUTTON"; dismissSafely() }
    /**
     * Only records the trigger; this listener does not dismiss here, whatever closeOnDeepLink
     * says.
     */
    override fun onOpenDeepLink(deepLink: String) {
        Log.d(TAG, "onOpenDeepLink: $deepLink")
        dismissTrigger = "CTA_REDIRECT"
    }
    override fun onOpenWallet() {
        Log.d(TAG, "onOpenWallet")
        // Opens the wallet as a separate campaign with an empty campaign id; returns silently if
        // the manager, wallet URL or activity is missing.
        val sdkManager = GamificationUIManager.getInstance() ?: return
        val walletUrl = sdkManager.walletUrl ?: return
        val act = activity ?: return
        val config = NudgeConfiguration(url = walletUrl, campaignId = "", closeOnDeepLink = closeOnDeepLink)
        sdkManager.openCampaign(act, config)
    }
    override fun onOpenWebLink(url: String) { Log.d(TAG, "onOpenWebLink: ${url.take(80)}") }
    /**
     * Web content reports its height in pixels, and the card animates to it over 300ms.
     */
    override fun onDimensionsUpdate(heightPx: Int) {
        Log.d(TAG, "onDimensionsUpdate: ${heightPx}px")
        changeHeight(heightPx)
    }
    override fun onHideLoader() { hideLoader() }
    override fun onShare(text: String?, imageUrl: String?, channelName: String?) {}
    /**
     * Asks the manager to resync, then reports completion for this dialog's campaign.
     */
    override fun onGamePlayed() {
        Log.d(TAG, "onGamePlayed → triggering resync")
        GamificationUIManager.getInstance()?.onGamePlayed()
        GamificationUIManager.getInstance()?.beEventManager?.reportGameCompleted(campaignId)
    }

    override fun onCampaignPlay() {
        GamificationUIManager.getInstance()?.beEventManager?.reportGamePlayed(campaignId)
    }

    /**
     * Passes the page's own campaignId argument, which can differ from this dialog's campaignId.
     */
    override fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?) {
        GamificationUIManager.getInstance()?.beEventManager?.reportRewardSeen(rewardUserId, campaignId, rewardType)
    }

    /**
     * Goes through sendEvent, while WebViewClient events in setupWebView use sendWebViewEvent.
     */
    override fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {
        Log.d(TAG, "onAnalyticsEvent: $eventName")
        GamificationAnalytics.sendEvent(eventName, campaignId, data)
    }
    /**
     * Forwarded to the host's flow callback only if the manager, flow manager and callback all
     * exist.
     */
    override fun onDeepLinkEvent(data: Map<String, Any?>) {
        GamificationUIManager.getInstance()?.flowManager?.callback?.onDeepLinkEvent(data)
    }

    override fun onOpenCgWebView(url: String, campaignId: String?) {
        Log.d(TAG, "onOpenCgWebView: url=${url.take(80)} campaignId=$campaignId")
    }
}
