package com.telverix.hydra.gamification.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.telverix.hydra.gamification.GamificationFlowManager
import com.telverix.hydra.gamification.model.ContentItem
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics
import com.telverix.hydra.gamification.ui.containers.BottomSheetCampaignFragment
import com.telverix.hydra.gamification.ui.containers.CampaignActivity
import com.telverix.hydra.gamification.ui.containers.DialogCampaignActivity
import com.telverix.hydra.gamification.ui.containers.DialogCampaignFragment
import com.telverix.hydra.gamification.ui.containers.NudgeConfiguration
import com.telverix.hydra.gamification.ui.entrypoints.BannerView
import com.telverix.hydra.gamification.ui.entrypoints.EmbedWebView
import com.telverix.hydra.gamification.ui.entrypoints.FloatingButtonView
import com.telverix.hydra.gamification.ui.entrypoints.PipVideoView
import com.telverix.hydra.gamification.ui.entrypoints.TooltipView
import com.telverix.hydra.gamification.ui.reporting.GamificationBEEventManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Drives the gamification UI for the flow manager the SDK builds: opens campaigns in their
 * containers, answers entry-point actions and reports through the analytics and BE event managers.
 */
class GamificationUIManager private constructor(val flowManager: GamificationFlowManager) {

    /**
     * The BE event manager reports for this flow manager only.
     */
    val beEventManager = GamificationBEEventManager(flowManager)

    /** Work the UI starts that outlives a single view. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** When the page handed out by [takePreloadedWebView] began loading. */
    var preloadStartTimeMs: Long = 0L

    private var preloadedWebView: WebView? = null

    val walletUrl: String?
        get() = flowManager.walletUrl

    /**
     * These listeners replace any that the flow manager held, so only the UI manager for this flow
     * manager hears them.
     */
    init {
        GamificationAnalytics.init(flowManager)
        // This runs in the Main scope, so the app's callback hears triggered entry points on the
        // main thread.
        flowManager.eventTriggerListener = { eventName -> scope.launch { onCustomEventFired(eventName) } }
        // The preloaded page is dropped at sign-out so that the next user never gets it.
        flowManager.onSignOutListener = {
            beEventManager.onSignOut()
            preloadedWebView = null
        }
    }

    /** The preloaded page, once: a container that takes it shows it without loading again. */
    fun takePreloadedWebView(): WebView? = preloadedWebView.also { preloadedWebView = null }

    fun getCampaignUrl(campaignId: String): String? = flowManager.getCampaignUrl(campaignId)

    /** Opens [config]'s page in the container its layout names; a full screen one otherwise. */
    fun openCampaign(activity: Activity, config: NudgeConfiguration) {
        // Without a URL nothing opens, and onCampaignOpened is not called.
        val url = config.url ?: return
        val campaignId = config.campaignId ?: ""
        // This is null for an activity without fragments, which rules out the fragment containers.
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager
        val closed: (String) -> Unit = { flowManager.callback?.onCampaignClosed(it) }
        when {
            // A bottom layout needs fragments. Without them it falls through to the full-screen
            // activity, not to a dialog.
            config.layout?.startsWith("bottom-") == true && fragments != null ->
                BottomSheetCampaignFragment.newInstance(url, campaignId, config.closeOnDeepLink,
                    config.absoluteHeight, config.relativeHeight, config.opacity)
                    .apply { onDismissed = closed }.show(fragments, BottomSheetCampaignFragment.FRAGMENT_TAG)
            config.layout?.startsWith("middle-") == true && fragments != null ->
                DialogCampaignFragment.newInstance(url, campaignId, config.closeOnDeepLink,
                    config.absoluteHeight, config.relativeHeight, config.opacity)
                    .apply { onDismissed = closed }.show(fragments, DialogCampaignFragment.FRAGMENT_TAG)
            // In the dialog activity, closing does not reach onCampaignClosed through this code.
            config.layout?.startsWith("middle-") == true ->
                activity.startActivity(DialogCampaignActivity.newIntent(activity, url, campaignId,
                    config.closeOnDeepLink, config.absoluteHeight, config.relativeHeight, config.opacity))
            else -> activity.startActivity(CampaignActivity.newIntent(activity, url, campaignId, config.closeOnDeepLink))
        }
        flowManager.callback?.onCampaignOpened(campaignId)
    }

    /**
     * An entry point was tapped: its action's deep link or web link opens, else its campaign opens
     * in the layout the content asks for.
     */
    fun handleEntryPointAction(activity: Activity, ep: EntryPointData, contentItem: ContentItem? = null) {
        // The given content is used, else the first content item. With neither, nothing is opened
        // or reported.
        val content = contentItem ?: ep.mobile?.content?.firstOrNull() ?: return
        val action = content.action
        val campaignId = content.campaignId
        // The click is recorded before either branch runs. An empty id stands for a missing
        // campaign.
        scope.launch(Dispatchers.IO) { flowManager.onEntryPointClicked(ep.id, campaignId ?: "") }
        val campaignUrl = campaignId?.let { getCampaignUrl(it) }
        // A link opens only when the campaign's URL is unknown. A link no app can handle is
        // logged, not thrown.
        if (campaignUrl == null && !action?.url.isNullOrEmpty()) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action!!.url)))
            } catch (e: Exception) {
                Log.e(TAG, "handleEntryPointAction: cannot open ${action?.url}", e)
            }
            return
        }
        // The action's layout and heights win over the content's. Heights default to 0.0 when
        // neither side sets them.
        openCampaign(activity, NudgeConfiguration(
            layout = action?.openLayout ?: content.openLayout,
            url = campaignUrl ?: content.url,
            campaignId = campaignId,
            closeOnDeepLink = content.closeOnDeepLink == true,
            absoluteHeight = action?.absoluteHeight ?: content.absoluteHeight ?: 0.0,
            relativeHeight = action?.relativeHeight ?: content.relativeHeight ?: 0.0
        ))
    }

    /**
     * Binds [ep] to the entry-point [view] on [activity]'s [screenName]: its load and taps are
     * reported, a tap opens its campaign or link, and a dismissal reaches the flow manager.
     */
    fun bindEntryPoint(activity: Activity, screenName: String, view: View, ep: EntryPointData) {
        // Most views share this load report. The PIP video sends its own event instead.
        val load: (EntryPointData) -> Unit = { GamificationAnalytics.sendEntryPointEvent(GamificationAnalytics.ENTRY_POINT_LOAD, it, screenName) }
        when (view) {
            is BannerView -> view.apply {
                onEntryPointClick = RenderBannerClickAction(screenName, this@GamificationUIManager, activity)
                onEntryPointLoad = load
                campaignBannerLookup = flowManager::getCampaignBanner
            }.bind(ep)
            is FloatingButtonView -> view.apply {
                onEntryPointClick = RenderFloatingButtonClickAction(screenName, this@GamificationUIManager, activity)
                onEntryPointDismiss = RenderFloatingButtonDismissHandler(screenName, this@GamificationUIManager)
                onEntryPointLoad = load
            }.bind(ep, activity)
            is PipVideoView -> view.apply {
                onEntryPointClick = RenderPipVideoClickAction(screenName, this@GamificationUIManager, activity)
                onEntryPointDismiss = PipVideoDismissHandler(screenName, this@GamificationUIManager)
                onEntryPointLoad = { GamificationAnalytics.sendEntryPointEvent(GamificationAnalytics.PIP_ENTRY_POINT_LOAD, it, screenName) }
            }.bind(ep)
            is TooltipView -> view.apply {
                onEntryPointClick = TooltipClickHandler(screenName, this@GamificationUIManager, activity)
                onEntryPointLoad = load
            }.bind(ep)
            is EmbedWebView -> view.apply {
                // Embed clicks and interactions are reported off the main thread.
                onEntryPointClick = { scope.launch(Dispatchers.IO) { RenderEmbedClickAction(this@GamificationUIManager, it, campaignIdOf(it)).invoke() } }
                onUserInteraction = { scope.launch(Dispatchers.IO) { BindEmbedViewClickAction(this@GamificationUIManager, it, campaignIdOf(it)).invoke() } }
                onGamePlayed = { this@GamificationUIManager.onGamePlayed() }
                onEntryPointLoad = load
            }.bind(ep, activity)
            else -> return
        }
        // Only bound views count as shown. The count is kept by container type, or by an empty
        // string when the type is missing.
        flowManager.onEntryPointShown(ep.id, ep.mobile?.container?.type ?: "")
        beEventManager.reportGameOpen(ep, screenName)
    }

    private fun campaignIdOf(ep: EntryPointData) = ep.mobile?.content?.firstOrNull()?.campaignId ?: ""

    /** A game was played: the entry points and campaigns are fetched again. */
    fun onGamePlayed() {
        // The resync is forced so that the TTL cannot skip it right after a game.
        scope.launch(Dispatchers.IO) { flowManager.resync(force = true) }
    }

    suspend fun pipVideoDismissed(ep: EntryPointData, campaignId: String) {
        flowManager.onEntryPointDismissed(ep.id, campaignId)
    }

    /** The app tracked [eventName]: the entry points it triggers are told to the app's callback. */
    suspend fun onCustomEventFired(eventName: String) {
        // A null screen here means no screen is given for a custom event.
        val triggered = flowManager.evaluateForEvent(eventName, null)
        // The app is told only when at least one entry point triggered.
        if (triggered.isNotEmpty()) flowManager.callback?.onEntryPointsLoaded(triggered)
    }

    companion object {
        private const val TAG = "GamificationUIManager"

        /**
         * The field is volatile so that getInstance on any thread sees the latest attach.
         */
        @Volatile
        private var instance: GamificationUIManager? = null

        fun getInstance(): GamificationUIManager? = instance

        /** Gives the flow manager the SDK built its UI; a new flow manager gets a new one. */
        internal fun attach(flowManager: GamificationFlowManager) {
            // The comparison is by identity, so attaching the same flow manager keeps its UI
            // manager and preloaded page.
            if (instance?.flowManager !== flowManager) instance = GamificationUIManager(flowManager)
        }
    }
}
