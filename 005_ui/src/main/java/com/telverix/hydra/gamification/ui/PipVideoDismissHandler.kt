package com.telverix.hydra.gamification.ui

import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callback for a PIP video dismiss: sends the dismiss analytics event, extracts the
 * campaign ID from the entry point and hands both to GamificationUIManager on the IO dispatcher.
 */
internal class PipVideoDismissHandler(
    private val screenName: String,
    private val manager: GamificationUIManager,
) : (EntryPointData) -> Unit {

    override fun invoke(ep: EntryPointData) {
        // The dismiss event goes out on the calling thread before any work is launched, so
        // analytics does not wait on the manager.
        GamificationAnalytics.sendEntryPointEvent(GamificationAnalytics.PIP_ENTRY_POINT_DISMISS, ep, screenName)
        // A missing mobile block or empty content list gives an empty campaign ID rather than
        // null.
        val campaignId = ep.mobile?.content?.firstOrNull()?.campaignId ?: ""
        // The manager call runs on the IO dispatcher in the manager's own scope, so this callback
        // returns at once.
        manager.scope.launch(Dispatchers.IO) {
            manager.pipVideoDismissed(ep, campaignId)
        }
    }
}
