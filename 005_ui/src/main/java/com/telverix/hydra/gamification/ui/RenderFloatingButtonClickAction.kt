/*
 * Handles a floating button click: it sends an ENTRY_POINT_CLICK analytics event for the entry
 * point and screen, then asks the UI manager to run the entry point action.
 */
package com.telverix.hydra.gamification.ui

import android.app.Activity

import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

internal class RenderFloatingButtonClickAction(
    private val screenName: String,
    private val uiManager: GamificationUIManager,
    private val activity: Activity
) : (EntryPointData) -> Unit {
    override fun invoke(ep: EntryPointData) {
        GamificationAnalytics.sendEntryPointEvent(
            "ENTRY_POINT_CLICK",
            ep,
            screenName
        )
        // Unlike the banner click, no content item is passed here.
        uiManager.handleEntryPointAction(activity, ep)
    }
}
