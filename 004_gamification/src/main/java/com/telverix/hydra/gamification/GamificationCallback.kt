package com.telverix.hydra.gamification

import com.telverix.hydra.gamification.model.EntryPointData

/**
 * Every method has an empty default body, so implementers override only the events they need.
 */
interface GamificationCallback {
    /** Fired when initialization completes successfully. */
    fun onInitSuccess() {}

    /** Fired when initialization fails. */
    fun onInitFailure(error: GamificationError) {}

    /**
     * Receives the loaded entry points; the list may be empty.
     */
    fun onEntryPointsLoaded(entryPoints: List<EntryPointData>) {}

    fun onCampaignOpened(campaignId: String) {}

    fun onCampaignClosed(campaignId: String) {}

    fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {}

    /** Fired on deep link events. */
    fun onDeepLinkEvent(data: Map<String, Any?>) {}
}
