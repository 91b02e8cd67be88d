/*
 * Handles a PIP video entry point click: it logs PIP_ENTRY_POINT_CLICK with the entry point and
 * screen name, then has the UI manager run the entry point action.
 */
package com.telverix.hydra.gamification.ui

import android.app.Activity

import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

internal class RenderPipVideoClickAction(
    private val screenName: String,
    private val uiManager: GamificationUIManager,
    private val activity: Activity
) : (EntryPointData) -> Unit {
    override fun invoke(ep: EntryPointData) {
        GamificationAnalytics.sendEntryPointEvent(
            "PIP_ENTRY_POINT_CLICK",
            ep,
            screenName
        )
        // The action runs from the activity captured at construction.
        uiManager.handleEntryPointAction(activity, ep)
    }
}
