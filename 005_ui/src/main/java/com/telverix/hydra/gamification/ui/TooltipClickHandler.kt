package com.telverix.hydra.gamification.ui

import android.app.Activity
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

/**
 * Callback for a tooltip entry point click: sends the click analytics event and
 * delegates to GamificationUIManager.handleEntryPointAction().
 */
internal class TooltipClickHandler(
    private val screenName: String,
    private val manager: GamificationUIManager,
    private val activity: Activity,
) : (EntryPointData) -> Unit {

    override fun invoke(ep: EntryPointData) {
        // The click event is sent before the action, so it is recorded even if handling the action
        // leaves the screen.
        GamificationAnalytics.sendEntryPointEvent(GamificationAnalytics.ENTRY_POINT_CLICK, ep, screenName)
        manager.handleEntryPointAction(activity, ep)
    }
}
