/*
 * Function object that sends each web view analytics event with its data, tagged with the campaign
 * id fixed at construction.
 */
package com.telverix.hydra.gamification.ui

import com.telverix.hydra.gamification.ui.analytics.GamificationAnalytics

internal class OpenCampaignAnalyticsAction(private val campaignId: String) :
    (String, Map<String, Any?>) -> Unit {
    override fun invoke(eventName: String, data: Map<String, Any?>) {
        GamificationAnalytics.sendWebViewEvent(eventName, campaignId, data)
    }
}
