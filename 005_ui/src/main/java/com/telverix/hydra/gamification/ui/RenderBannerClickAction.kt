/*
 * Handles a banner entry point click in a fixed order: it logs an ENTRY_POINT_CLICK analytics
 * event for the screen, reports the banner game open through beEventManager, then has the UI
 * manager carry out the entry point action from the stored activity.
 */
package com.telverix.hydra.gamification.ui

import android.app.Activity

import com.telverix.hydra.gamification.model.ContentItem
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

internal class RenderBannerClickAction(
    private val screenName: String,
    private val uiManager: GamificationUIManager,
    private val activity: Activity
) : (EntryPointData, ContentItem) -> Unit {
    override fun invoke(ep: EntryPointData, contentItem: ContentItem) {
        GamificationAnalytics.sendEntryPointEvent("ENTRY_POINT_CLICK", ep, screenName)
        // If the content item has no action, both type and url are passed as null.
        uiManager.beEventManager.reportBannerGameOpen(
            ep, screenName, contentItem.action?.type, contentItem.action?.url
        )
        uiManager.handleEntryPointAction(activity, ep, contentItem)
    }
}
