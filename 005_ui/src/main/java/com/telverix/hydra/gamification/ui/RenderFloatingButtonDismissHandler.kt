/*
 * Turns a floating button dismissal into an analytics event plus an asynchronous flow manager
 * update.
 */
package com.telverix.hydra.gamification.ui

import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Reports the dismissal, then notifies the flow manager on the IO dispatcher
internal class RenderFloatingButtonDismissHandler(
    private val screenName: String,
    private val uiManager: GamificationUIManager
) : (EntryPointData) -> Unit {
    override fun invoke(ep: EntryPointData) {
        GamificationAnalytics.sendEntryPointEvent("ENTRY_POINT_DISMISS", ep, screenName)
        // Uses the first mobile content item's campaign id; if mobile or content is null, or
        // content is empty, it falls back to "".
        val campaignId = ep.mobile?.content?.firstOrNull()?.campaignId ?: ""
        // launch returns at once, so invoke never waits for the flow manager; the job is bound to
        // uiManager.scope.
        uiManager.scope.launch(Dispatchers.IO) { RenderFloatingButtonDismissAction(uiManager, ep, campaignId).invoke() }
    }
}
