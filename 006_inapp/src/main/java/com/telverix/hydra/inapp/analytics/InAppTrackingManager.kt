package com.telverix.hydra.inapp.analytics

import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.inapp.database.entity.CampaignPayload

/**
 * Wraps campaign payloads into analytics events; when the manager is null every call silently does
 * nothing.
 */
class InAppTrackingManager(
    private val analyticsManager: AnalyticsManager?
) {

    fun logInappShown(payload: CampaignPayload) {
        // Shown, clicked and dismissed go through pushDLREvent, while rating, feedback and close
        // use pushEvent.
        analyticsManager?.pushDLREvent("Inapp_message_shown", getAttributes(payload))
    }

    fun logInappClicked(payload: CampaignPayload, buttonId: String? = null, buttonUrl: String? = null) {
        val attributes = getAttributes(payload)
        // Button keys are added only when a value is given, so a click with no button carries just
        // the base attributes.
        buttonId?.let { attributes["button_id"] = it }
        buttonUrl?.let { attributes["button_url"] = it }
        analyticsManager?.pushDLREvent("Inapp_message_clicked", attributes)
    }

    fun logInappDismissed(payload: CampaignPayload) {
        analyticsManager?.pushDLREvent("Inapp_message_dismissed", getAttributes(payload))
    }

    fun submitStarRatingFeedback(campaignPayload: CampaignPayload, rating: Int) {
        val attributes = getAttributes(campaignPayload)
        // The rating is passed through unchecked; any Int, including zero or negative, is sent as
        // is.
        attributes["rating"] = rating
        analyticsManager?.pushEvent("Inapp_message_rating", attributes.present())
    }

    /**
     * Push an analytics event submitting the User feedback selections
     *
     * @param campaignPayload The [CampaignPayload] of the Feedback in-app to push the logs for
     * @param feedbackOptionIds Ids of the selected feedback options
     */
    fun submitFeedbackOptions(
        campaignPayload: CampaignPayload,
        feedbackOptionIds: MutableList<Int>,
    ) {
        val attributes = getAttributes(campaignPayload)
        // The list itself is stored, not a copy, so later changes to it before the push would show
        // up in the event.
        attributes["feedbackOptionIds"] = feedbackOptionIds
        analyticsManager?.pushEvent("Inapp_message_feedback", attributes.present())
    }

    /**
     * Pushes an analytics event when the message is closed
     */
    fun submitCloseActionBehaviourEvent(campaignPayload: CampaignPayload) {
        val attributes = getAttributes(campaignPayload)
        analyticsManager?.pushEvent("Inapp_message_closed", attributes.present())
    }

    /** Behaviour events take no null values; the attributes that are null are left out. */
    private fun Map<String, Any?>.present(): Map<String, Any> =
        entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    private fun getAttributes(payload: CampaignPayload, result: String = "SUCCESS"): MutableMap<String, Any?> {
        // The scope is written twice, as "scope" and as "message_id"; a null senderId becomes an
        // empty string, and campaign_id is left out entirely when null.
        return mutableMapOf<String, Any?>("scope" to payload.scope).apply {
            put("senderId", payload.senderId ?: "")
            put("result", result)
            put("message_id", payload.scope)
            payload.campaignId?.let { put("campaign_id", it) }
            put("message_type", payload.templateType)
        }
    }

}
