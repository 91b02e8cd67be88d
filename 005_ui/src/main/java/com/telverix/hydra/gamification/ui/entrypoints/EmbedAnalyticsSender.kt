/*
 * Acts as a two-argument function that forwards each web view analytics event to
 * GamificationAnalytics, with the campaign ID fixed when the sender is built.
 */
package com.telverix.hydra.gamification.ui.entrypoints

import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

/**
 * Analytics sender with campaign ID pre-filled.
 */
internal class EmbedAnalyticsSender(
    private val epCampaignId: String
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(eventName: String, analyticsData: Map<String, Any?>) {
        GamificationAnalytics.sendWebViewEvent(eventName, epCampaignId, analyticsData)
    }
}
