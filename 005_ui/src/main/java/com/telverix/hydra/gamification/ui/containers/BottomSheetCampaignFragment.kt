package com.telverix.hydra.gamification.ui.containers

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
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
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Renders a gamification campaign in a draggable bottom sheet.
 *
 * Handles:
 * - Height from API params (absolute dp or relative %), with fallback to ~70% of screen
 * - Background **dimming** via [BottomSheetDialog.getWindow] `dimAmount`; the sheet surface is transparent
 * - Drag handle for explicit dismiss
 * - Dynamic resize from campaign JS via [onDimensionsUpdate]
 * - Analytics event handling from JS bridge
 */
class BottomSheetCampaignFragment : BottomSheetDialogFragment(), JsBridgeListener {

    companion object {
        const val FRAGMENT_TAG = "BottomSheetCampaignFragment"
        private const val TAG = "BottomSheetCampaign"
        private const val ARG_URL = "url"
        private const val ARG_CAMPAIGN_ID = "campaignId"
        private const val ARG_CLOSE_ON_DEEP_LINK = "closeOnDeepLink"
        private const val ARG_ABSOLUTE_HEIGHT = "absoluteHeight"
        private const val ARG_RELATIVE_HEIGHT = "relativeHeight"
        private const val ARG_OPACITY = "opacity"

        private const val LOAD_TIMEOUT_MS = 8_000L

        fun newInstance(
            url: String,
            campaignId: String,
            closeOnDeepLink: Boolean = false,
            absoluteHeight: Double = 0.0,
            relativeHeight: Double = 0.0,
            opacity: Double = 0.5
        ): BottomSheetCampaignFragment = BottomSheetCampaignFragment().apply {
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

    internal lateinit var webView: WebView
    private var campaignId: String = ""
    private var closeOnDeepLink: Boolean = false
    private var loadTimer: CountDownTimer? = null
    private var loadStartTimeMs: Long = 0L
    private var loadTimeLogged = false
    private var gameViewedFired = false

    // Tracks why the sheet was dismissed - reported via WEBVIEW_DISMISS analytics
    // Values: PHYSICAL_BUTTON (back), UI_BUTTON (close btn), DRAG_HANDLE (drag), OUTSIDE_CLICK (scrim), CTA_REDIRECT (deep link)
    internal var dismissTrigger: String = "PHYSICAL_BUTTON"
    private var dismissed = false

    /** Listener for when the fragment is dismissed. */
    var onDismissed: ((campaignId: String) -> Unit)? = null

    /** Re-applies colours and reloads the campaign when the theme changes. */
    private val themeObserver = GamificationThemeObserver { applyThemeAndReload() }

    /**
     * Ensure bottom-sheet dialog inflates under the design-lib theme of the active Gamification theme.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val base = super.onGetLayoutInflater(savedInstanceState)
        // The inflater is cloned with the gamification-themed context so bottom-sheet views
        // resolve the current gamification theme's attributes.
        val themedCtx = GamificationThemeHelper.getThemedContext(base.context)
        return base.cloneInContext(themedCtx)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            campaignId = it.getString(ARG_CAMPAIGN_ID, "")
            closeOnDeepLink = it.getBoolean(ARG_CLOSE_ON_DEEP_LINK, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gamification_bottom_sheet, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.gamification_webview)

        // Apply Gamification theme colours (bottom_sheet_bg / gamification_card_bg)
        val ctx = view.context
        val sheetBg = GamificationThemeHelper.getColor(ctx, R.color.gamification_bottom_sheet_bg)
        val contentFrame = view.findViewById<FrameLayout>(R.id.gamification_sheet_content)
        val handle = view.findViewById<View>(R.id.gamification_drag_handle)
        (contentFrame.background?.mutate() as? GradientDrawable)?.setColor(sheetBg)
            ?: contentFrame.setBackgroundColor(sheetBg)
        (handle.background?.mutate() as? GradientDrawable)?.setColor(sheetBg)
            ?: handle.setBackgroundColor(sheetBg)
        webView.setBackgroundColor(GamificationThemeHelper.getColor(ctx, R.color.gamification_card_bg))

        // Without a URL there is nothing to show, so the sheet closes before any WebView setup or
        // timers start.
        val url = arguments?.getString(ARG_URL) ?: return dismiss()
        val absoluteHeight = arguments?.getDouble(ARG_ABSOLUTE_HEIGHT, 0.0) ?: 0.0
        val relativeHeight = arguments?.getDouble(ARG_RELATIVE_HEIGHT, 0.0) ?: 0.0
        val opacity = arguments?.getDouble(ARG_OPACITY, 0.5) ?: 0.5

        // Sizing, dimming and the handle all need the BottomSheetDialog; if the dialog is another
        // type, the WebView is never set up and the timeout never starts.
        val dialog = dialog as? BottomSheetDialog ?: return

        dialog.setOnShowListener { dialogInterface ->
            try {
                // The show listener can run after the fragment is detached; resources and activity
                // would throw, so it bails out early.
                if (!isAdded) return@setOnShowListener
                val bsd = dialogInterface as BottomSheetDialog

                val bottomSheet =
                    bsd.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                        ?: return@setOnShowListener
                val behavior = BottomSheetBehavior.from(bottomSheet)

                // Without an activity there is no screen height to size against, so sizing is
                // skipped and the sheet keeps its default behaviour.
                val screenHeight = getScreenHeight() ?: return@setOnShowListener
                val resolvedHeight = calculateHeight(screenHeight, absoluteHeight, relativeHeight)
                val topMarginPx = (48 * resources.displayMetrics.density).toInt()
                // The sheet container is made nearly full-screen (screen height minus a 48dp top
                // gap, e.g. 2400 - 48*2.75 = 2268px) so it can expand; the visible height comes
                // from peekHeight, not from this layout height.
                bottomSheet.layoutParams.height = screenHeight - topMarginPx

                // Leave the area behind the sheet transparent so the app shows through;
                // dimming is handled via window dim amount.
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                bottomSheet.requestLayout()

                // Collapsed state shows exactly peekHeight, so the resolved campaign height is
                // what the user first sees; onDimensionsUpdate later overwrites this same value.
                behavior.peekHeight = resolvedHeight
                behavior.isHideable = true
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                behavior.skipCollapsed = false

                Log.d(TAG, "onShow: peekHeight=${resolvedHeight}px (relativeH=$relativeHeight% absoluteH=${absoluteHeight}dp screen=$screenHeight)")

                // Outside taps slide the sheet to hidden instead of cancelling the dialog directly.
                bsd.setCanceledOnTouchOutside(false)
                val outsideView =
                    bsd.findViewById<View>(com.google.android.material.R.id.touch_outside)
                outsideView?.setOnClickListener {
                    // The trigger is recorded before hiding, because dismissal happens later in
                    // the STATE_HIDDEN callback and onDismiss reports whatever trigger is set
                    // then.
                    dismissTrigger = "OUTSIDE_CLICK"
                    behavior.isHideable = true
                    behavior.state = BottomSheetBehavior.STATE_HIDDEN
                }

                // When the user drags to the bottom (hidden), also dismiss the dialog
                behavior.addBottomSheetCallback(object :
                    BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // Every hide path (drag, outside tap, handle tap) ends here, so all of
                        // them go through the same dismissal and analytics in onDismiss.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismissSafely()
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "onShow failed: ${e.message}", e)
            }
        }

        // Apply dim amount from API params (0.0 - 1.0)
        dialog.window?.setDimAmount(opacity.toFloat())

        // Enable fit-to-contents so behaviour honours sheet height.
        dialog.behavior.isFitToContents = true

        // Drag handle tap → slide sheet to hidden state (triggers onDismiss chain)
        view.findViewById<View>(R.id.gamification_drag_handle).setOnClickListener {
            val behavior = (this@BottomSheetCampaignFragment.dialog as? BottomSheetDialog)?.behavior
            behavior?.let {
                dismissTrigger = "DRAG_HANDLE"
                it.isHideable = true
                it.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }

        // This is recorded before setupWebView, which may replace it with the preload start time
        // when a preloaded WebView is used.
        loadStartTimeMs = SystemClock.elapsedRealtime()
        setupWebView(url)
        themeObserver.attach(requireContext())
        startLoadTimeout()
    }

    /**
     * Calculate sheet height based on reference points from API params.
     * Priority: relativeHeight > absoluteHeight > fallback (~70% of screen).
     */
    private fun calculateHeight(screenHeight: Int, absoluteHeight: Double, relativeHeight: Double): Int {
        // With both values zero or negative the fallback is screenHeight / 1.4, about 71%, e.g.
        // 2400 / 1.4 = 1714px.
        return when {
            // Relative height is a percentage of screen height, e.g. 2400px * (60 / 100) = 1440px.
            // It wins whenever it is above zero, even if an absolute height is also set.
            relativeHeight > 0 -> (screenHeight * (relativeHeight / 100.0)).toInt()
            // Absolute height is in dp and is converted with display density, e.g. 400dp * 2.75 =
            // 1100px.
            absoluteHeight > 0 -> (absoluteHeight * resources.displayMetrics.density).toInt()
            else -> (screenHeight / 1.4).toInt()
        }
    }

    private fun getScreenHeight(): Int? {
        val act = activity ?: return null
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        act.windowManager.defaultDisplay.getMetrics(dm)
        return dm.heightPixels
    }

    /**
     * Re-apply background colours from the current theme and reload the campaign URL built
     * for the current dark-mode state.
     */
    private fun applyThemeAndReload() {
        Log.d(TAG, "theme changed → re-applying colours and reloading campaign")
        // A theme change can arrive after the view is gone; there is then nothing to recolour or
        // reload.
        val root = view ?: return
        val ctx = root.context
        val sheetBg = GamificationThemeHelper.getColor(ctx, R.color.gamification_bottom_sheet_bg)
        root.findViewById<FrameLayout>(R.id.gamification_sheet_content)?.let {
            (it.background?.mutate() as? GradientDrawable)?.setColor(sheetBg)
                ?: it.setBackgroundColor(sheetBg)
        }
        root.findViewById<View>(R.id.gamification_drag_handle)?.let {
            (it.background?.mutate() as? GradientDrawable)?.setColor(sheetBg)
                ?: it.setBackgroundColor(sheetBg)
        }
        webView.setBackgroundColor(GamificationThemeHelper.getColor(ctx, R.color.gamification_card_bg))
        // Reload URL so the web content reflects the new theme
        val baseUrl = arguments?.getString(ARG_URL) ?: return
        // The URL is rebuilt from the base argument each time, so the dark-mode parameter reflects
        // the current theme and does not pile up.
        val themedUrl = WebViewHelper.buildUrl(baseUrl, GamificationThemeHelper.isDarkMode(ctx), false)
        WebViewHelper.logUrl("BottomSheetCampaign", "theme change RELOAD", themedUrl)
        webView.loadUrl(themedUrl)
    }

    private fun setupWebView(url: String) {
        val ctx: Context = context ?: return
        val act: FragmentActivity = activity ?: return

        // Attempt to use a pre-loaded WebView from GamificationUIManager.
        // If available, swap it into the layout to eliminate cold-start load time.
        val preloaded = GamificationUIManager.getInstance()?.takePreloadedWebView()
        if (preloaded != null) {
            // Replace the blank inflated webView with the pre-warmed one
            val parent = webView.parent as? ViewGroup
            val idx = parent?.indexOfChild(webView) ?: 0
            val lp = webView.layoutParams
            parent?.removeView(webView)
            // The inflated WebView is destroyed once it is swapped out, so only the preloaded or
            // pooled instance remains attached and is later destroyed in onDestroyView.
            webView.destroy()
            webView = preloaded
            // The preloaded page may already be loaded, so it stays invisible until hideLoader is
            // called by the client, the JS bridge or the timeout.
            webView.visibility = View.INVISIBLE  // keep hidden until hideLoader runs
            parent?.addView(webView, idx, lp)

            // Re-register JS bridge and client — preloaded WebView was created outside
            // this fragment's scope so needs fresh context + listener
            webView.removeJavascriptInterface("app")
            webView.addJavascriptInterface(
                GamificationJsBridge(ctx, act, closeOnDeepLink, webView, this),
                "app"
            )
            // Restore the original preload start time so
            // hideLoader reports the true end-to-end load time
            loadStartTimeMs = GamificationUIManager.getInstance()?.preloadStartTimeMs
                ?: loadStartTimeMs
            Log.d(TAG, "setupWebView: using pre-loaded WebView")
            // Apply gamification background to prevent black flash while WebView loads
            webView.setBackgroundColor(GamificationThemeHelper.getColor(ctx, R.color.gamification_bottom_sheet_bg))
            // Use BottomSheet-specific client with error listener
            val campaignData = mapOf("campaignId" to campaignId, "webview_layout" to "BOTTOM_SHEET")
            webView.webViewClient = GamificationWebViewClient(
                campaignData,
                { hideLoader() },
                { eventName, data -> GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data) },
                loadStartTimeMs,
                {
                    try {
                        webView.visibility = View.GONE
                    } catch (e: Exception) {
                        Log.e(TAG, "onRenderCrashed: ${e.message}", e)
                    }
                }
            )
            // Reload so the page picks up this sheet's bridge and client
            webView.reload()
        } else {
            // 1. Try to acquire a pre-warmed WebView from the pool
            val pooled = WebViewPool.acquire(ctx)
            if (pooled != null) {
                // Replace the blank inflated webView with the warm one in-place
                val parent = webView.parent as? android.view.ViewGroup
                val idx    = parent?.indexOfChild(webView) ?: 0
                val lp     = webView.layoutParams
                parent?.removeView(webView)
                webView.destroy()
                webView = pooled
                parent?.addView(webView, idx, lp)
                Log.d(TAG, "setupWebView: using pre-warmed WebView")
            } else {
                // Pool empty — configure the inflated blank WebView as fallback
                WebViewHelper.configureWebView(webView)
                Log.d(TAG, "setupWebView: using fresh WebView (pool empty)")
            }

            // 2. Apply gamification background
            webView.setBackgroundColor(
                GamificationThemeHelper.getColor(ctx, R.color.gamification_bottom_sheet_bg)
            )

            // 3. Apply BottomSheet-specific WebViewClient (hides the loader, reports events, handles render crashes)
            val campaignData = mapOf("campaignId" to campaignId, "webview_layout" to "BOTTOM_SHEET")
            webView.webViewClient = GamificationWebViewClient(
                campaignData,
                { hideLoader() },
                { eventName, data -> GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data) },
                loadStartTimeMs,
                {
                    try {
                        webView.visibility = View.GONE
                    } catch (e: Exception) {
                        Log.e(TAG, "onRenderCrashed: ${e.message}", e)
                    }
                }
            )

            // 4. Add JS bridge
            webView.addJavascriptInterface(
                GamificationJsBridge(ctx, act, closeOnDeepLink, webView, this), "app"
            )

            // 5. Build URL with dark param and load it
            val themedUrl = WebViewHelper.buildUrl(url, GamificationThemeHelper.isDarkMode(ctx), false)
            WebViewHelper.logUrl("BottomSheetCampaign", "BOTTOM_SHEET fallback", themedUrl)
            // Only the pool and fresh paths load the URL here; the preloaded WebView reloads
            // whatever it already loaded.
            webView.loadUrl(themedUrl)
        }
    }

    private fun startLoadTimeout() {
        // The interval equals the total duration, so onTick does nothing and onFinish fires once
        // after 8 seconds. The content is shown even if the page never signals it is ready.
        loadTimer = object : CountDownTimer(LOAD_TIMEOUT_MS, LOAD_TIMEOUT_MS) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() { hideLoader() }
        }.apply { start() }
    }

    /**
     * This can be called several times (page client, JS bridge, timeout); the flags make the
     * load-time log and GAME_VIEWED happen only once, while showing the WebView again is harmless.
     */
    private fun hideLoader() {
        loadTimer?.cancel()
        if (!loadTimeLogged) {
            loadTimeLogged = true
            val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
            Log.d(TAG, "Container load time: ${loadTimeMs}ms (campaignId=$campaignId, layout=BOTTOM_SHEET)")
        }
        fireGameViewedIfNeeded()
        webView.visibility = View.VISIBLE
    }

    /**
     * Report GAME_VIEWED once, carrying the time elapsed since loading started.
     */
    private fun fireGameViewedIfNeeded() {
        if (gameViewedFired) return
        gameViewedFired = true

        // Elapsed realtime is used so changes to the wall clock cannot distort the reported time;
        // it is measured from the same start as the load-time log.
        val loadTimeMs = SystemClock.elapsedRealtime() - loadStartTimeMs
        GamificationUIManager.getInstance()?.beEventManager?.reportGameViewed(campaignId, loadTimeMs)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Several dismiss paths can reach here; the flag makes WEBVIEW_DISMISS and onDismissed
        // fire only once, while super still runs each time.
        if (dismissed) {
            // Guard against multiple dismiss paths firing analytics more than once
            super.onDismiss(dialog)
            return
        }
        dismissed = true
        // Analytics or listener failures are logged and swallowed so super.onDismiss always runs
        // and the dialog still closes.
        try {
            loadTimer?.cancel()
            // Log webview_dismiss with the trigger source and notify subscribers.
            GamificationAnalytics.sendWebViewEvent(
                "WEBVIEW_DISMISS", campaignId, mapOf("dismiss_trigger" to dismissTrigger)
            )
            // The callback gets campaignId as it was read from the arguments in onCreate; it is
            // empty if there were no arguments.
            onDismissed?.invoke(campaignId)
        } catch (e: Exception) {
            Log.e(TAG, "onDismiss failed: ${e.message}", e)
        }
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        // The theme observer is detached before the WebView is destroyed so a theme change cannot
        // reload a destroyed WebView.
        themeObserver.detach()
        try {
            webView.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "onDestroyView failed: ${e.message}", e)
        }
        super.onDestroyView()
    }

    internal fun dismissSafely() {
        try {
            // Dismissing a detached fragment throws, so the call is skipped and any remaining
            // failure is only logged.
            if (isAdded) {
                dismiss()
            }
        } catch (e: Exception) {
            Log.e(TAG, "dismissSafely failed: ${e.message}", e)
        }
    }

    // --- JsBridgeListener implementation ---

    override fun onClose() {
        // Mark sheet dismissal as user-initiated via UI close button
        dismissTrigger = "UI_BUTTON"
        dismissSafely()
    }

    override fun onOpenDeepLink(deepLink: String) {
        Log.d(TAG, "onOpenDeepLink: $deepLink")
        // Only the trigger is recorded here; closing on a deep link is left to the bridge, which
        // is given closeOnDeepLink.
        dismissTrigger = "CTA_REDIRECT"
    }

    /**
     * Opens the wallet / My Rewards screen as a campaign using the wallet URL from [GamificationUIManager].
     */
    override fun onOpenWallet() {
        Log.d(TAG, "onOpenWallet")
        val uiManager = GamificationUIManager.getInstance() ?: return
        val walletUrl = uiManager.walletUrl ?: return
        val act = activity ?: return
        uiManager.openCampaign(
            act,
            NudgeConfiguration(url = walletUrl, campaignId = "", closeOnDeepLink = closeOnDeepLink)
        )
    }

    override fun onOpenWebLink(url: String) {
        Log.d(TAG, "onOpenWebLink: ${url.take(80)}")
    }

    override fun onDimensionsUpdate(heightPx: Int) {
        Log.d(TAG, "onDimensionsUpdate: ${heightPx}px → updating peekHeight")
        // When the campaign reports a new content height,
        // adjust the sheet's peek height to match.
        val bsd = dialog as? BottomSheetDialog ?: return
        // The JS-reported height is used as pixels directly, with no dp conversion or clamping to
        // screen size.
        bsd.behavior.peekHeight = heightPx
    }

    override fun onHideLoader() {
        hideLoader()
    }

    override fun onShare(text: String?, imageUrl: String?, channelName: String?) {}

    override fun onGamePlayed() {
        Log.d(TAG, "onGamePlayed → triggering resync")
        GamificationUIManager.getInstance()?.onGamePlayed()
        GamificationUIManager.getInstance()?.beEventManager?.reportGameCompleted(campaignId)
    }

    override fun onCampaignPlay() {
        GamificationUIManager.getInstance()?.beEventManager?.reportGamePlayed(campaignId)
    }

    override fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?) {
        GamificationUIManager.getInstance()?.beEventManager?.reportRewardSeen(rewardUserId, campaignId, rewardType)
    }

    override fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {
        Log.d(TAG, "onAnalyticsEvent: $eventName")
        GamificationAnalytics.sendEvent(eventName, campaignId, data)
    }

    override fun onDeepLinkEvent(data: Map<String, Any?>) {
        GamificationUIManager.getInstance()
            ?.flowManager
            ?.callback
            ?.onDeepLinkEvent(data)
    }

    override fun onOpenCgWebView(url: String, campaignId: String?) {
        Log.d(TAG, "onOpenCgWebView: url=${url.take(80)} campaignId=$campaignId")
    }

}
