package com.telverix.hydra.inapp

import android.content.Context
import android.os.Bundle

import com.telverix.hydra.android.sdk.utils.AppState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.analytics.InAppTrackingManager
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.repository.LocalRepository
import com.telverix.hydra.inapp.repository.Parser
import com.telverix.hydra.inapp.repository.model.TriggerType
import com.telverix.hydra.inapp.view.ViewBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The in-app controller that processes the payload and orchestrates the display logic
 */
class InAppController(
    val repository: LocalRepository,
    val viewBuilder: ViewBuilder,
    val ruleEngine: InAppRuleEngine,
    val trackingManager: InAppTrackingManager,
    val appOpenHandler: AppOpenHandler
) {

    private lateinit var parser: Parser

    /**
     * Parses the received in-app payload bundle and takes necessary actions
     * @param payloadBundle notification payload data
     */
    fun handleInAppPayload(context: Context, payloadBundle: Bundle) {
        // Any parse failure is logged and dropped, so a malformed bundle stores nothing and shows
        // nothing.
        try {
            // A new Parser is assigned on every call, so the field only ever holds the parser of
            // the latest payload.
            parser = Parser()
            val inAppPayload = parser.parsePayload(context, payloadBundle)
            Logger.v("handleInAppPayload parsed payload : $inAppPayload")

            // The try only covers parsing and launching; exceptions thrown inside this coroutine,
            // during storage or display, are not caught here. The scope is created fresh per
            // payload and is not tied to any lifecycle, so nothing cancels it.
            CoroutineScope(Dispatchers.IO).launch {
                // This will process the payload, create model for campaign
                // then store the campaign and triggers in their respective table
                repository.handleSilentPush(context, inAppPayload)

                // We need to show a campaign, campaign is shown based on priority
                showCampaign(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.v("handleInAppPayload failed $e")
        }
    }

    /**
     * To be invoked when app comes in foreground
     */
    suspend fun onAppOpen(context: Context) {
        // When app is opened, show campaign with trigger APP_LAUNCH
        val campaignPayload =
            ruleEngine.getCampaignToDisplay(appLaunch = true, eventName = TriggerType.APP_LAUNCH.name)
        // A null campaign here means no APP_LAUNCH campaign is eligible.
        Logger.v("onAppOpen campaignToDisplay : $campaignPayload")
        // A null result means no eligible campaign, and nothing is shown.
        campaignPayload?.let {
            viewBuilder.showInAppMessage(context, it)
        }
    }

    /**
     * To be invoked when app goes in background
     */
    fun onAppBackground() {
        // Cancel the countdown, this call will ensure the time passed in background
        // is not counted in countdown
        ruleEngine.cancelCountdownTimer()
    }

    /**
     * Actual Code for showing a campaign
     */
    suspend fun showCampaign(context: Context, eventName: String? = TriggerType.INSTANT.name, attributes:  Map<String, Any>?= null) {
        // Checked before asking the rule engine, so a silent push received in background only
        // stores the campaign; it is shown later through onAppOpen.
        if (!AppState.isAppInForeground) {
            //  do not show campaign if app is not in foreground
            return
        }

        // isAppOpen is false here, unlike onAppOpen, so APP_LAUNCH selection stays limited to the
        // foreground transition. When eventName is null the trigger name passed on is null, not
        // INSTANT.
        val campaignPayload = ruleEngine.getCampaignToDisplay(appLaunch = false, eventName = eventName, attributes = attributes)
        Logger.v("showCampaign campaignToDisplay : $campaignPayload")
        campaignPayload?.let {
            viewBuilder.showInAppMessage(context, it)
        }
    }

    /**
     * To be called when campaign is shown on screen
     * Below Actions are performed:
     * 1. Delete the campaign from DB as it is been displayed to user
     * 2. To analytics/Campaign server that campaign has been displayed to user
     */
    suspend fun inAppIsShown(campaignPayload: CampaignPayload) {

        // Delete the shown campaign
        repository.deleteShownCampaign(campaignPayload.scope)

        // Report inapp impression to track api
        trackingManager.logInappShown(campaignPayload)
    }

    /**
     * Removes the campaign without reporting an impression, unlike inAppIsShown.
     */
    suspend fun deleteInApp(campaignPayload: CampaignPayload) {
        // Delete The campaign from Db
        repository.deleteShownCampaign(campaignPayload.scope)
    }

    /**
     * To be called when campaign is dismissed by user
     * Below Actions are performed:
     * 1. Start the countdown timer for campaigns with ‘after dismiss display to wait’ set
     * 2. Report inapp dismiss to campaign server (not needed for auto dismiss campaigns)
    */
    fun inAppIsDismissed(context: Context, campaignPayload: CampaignPayload, autoDismiss: Boolean) {
        // Setup the countdown as a campaign is dismissed and has "dismissCountdown" set
        ruleEngine.startCountdownTimer(context)

        // Don't report if it is auto dismiss
        if (!autoDismiss){
            // Report inapp dismiss to Campaign Server
            trackingManager.logInappDismissed(campaignPayload)
        }
    }

    /**
     * To be called when mobile clicks on campaign
     * Report the analytics that campaign clicked
     */
    fun inAppIsClicked(context: Context, campaignPayload: CampaignPayload, buttonId: String? = null, buttonUrl: String? = null) {
        // Both button arguments default to null, which is how the plain message click from
        // reportInAppMessageIsClicked is told apart from a button click.
        trackingManager.logInappClicked(campaignPayload, buttonId, buttonUrl)
    }

    /**
     * Notifies the controller user is logged out and then take necessary action like
     * deleting the campaigns stored
     * @param cuid CUID that is being logged out
     */
    fun onLogOut(cuid: String) {
        Logger.v("InAppController onLogOut called for cuid : $cuid")
        // Deletion runs asynchronously, while the timer is cancelled synchronously below, so the
        // timer stops before the campaigns are gone and a campaign may still be read briefly after
        // logout.
        CoroutineScope(Dispatchers.IO).launch {
            // Delete all stored campaigns
            repository.deleteAllCampaignsOnLogOut()
        }
        // Cancel the running countdown timer
        ruleEngine.cancelCountdownTimer()
    }

    /**
     * Shows a campaign for the given trigger event
    */
    suspend fun showInAppOnTrigger(context: Context, eventName: String, attributes:  Map<String, Any>?) {
        showCampaign(context, eventName, attributes)
    }

    /**
     * Syncs the stored trigger data through the app open handler
     */
    fun syncTriggerData(context: Context) {
        // The context argument is not used; the handler is called without it.
        appOpenHandler.syncTriggerData()
    }

    /**
     * To be called when view adapter calls the submit rating
    */
    fun submitRating(context: Context, campaignPayload: CampaignPayload, rating: Int) {
        // The context argument is not used; only the payload and rating are forwarded.
        trackingManager.submitStarRatingFeedback(campaignPayload, rating)
    }

    /**
     * To be called when view adapter calls the submit feedback
    */
    fun submitFeedback(context: Context, campaignPayload: CampaignPayload, feedbackOptionIds: List<Int>) {
        // The context argument is not used; the option ids are passed through unchanged, including
        // an empty list.
        trackingManager.submitFeedbackOptions(campaignPayload, feedbackOptionIds.toMutableList())
    }

    /**
     * To be called when view adapter empty area is clicked.
     * */
    fun submitCloseActionBehaviourEvent(context: Context, campaignPayload: CampaignPayload) {
        // The context argument is not used, and this reports a behaviour event without starting
        // the dismiss countdown.
        trackingManager.submitCloseActionBehaviourEvent(campaignPayload)
    }

    /** An automatic close is reported as a close. */
    fun submitActionBehaviourEvent(context: Context, campaignPayload: CampaignPayload) =
        submitCloseActionBehaviourEvent(context, campaignPayload)

    /**
     * Exposed for the caller to report message views to backend.
     *
     * @param message the message that has been displayed
     */
    fun reportInAppMessageShown(message: CampaignPayload) {
        // report the inapp shown here
        Logger.v("reportInAppMessageShown called for scope: ${message.scope}")
        // inAppIsShown is a suspend function, so this non-suspending entry point runs it on IO;
        // the method returns before the campaign is deleted or the impression is logged.
        CoroutineScope(Dispatchers.IO).launch {
            inAppIsShown(message)
        }
    }

    /**
     * Exposed for the caller to report message clicks to backend.
     *
     * @param context the context
     * @param message the message that has been clicked
     */
    fun reportInAppMessageIsClicked(context: Context, message: CampaignPayload) {
        // report the inapp clicked here
        inAppIsClicked(context, message)
    }

    /**
     * Exposed for the caller to report message dismissals to backend.
     *
     * @param context the context
     * @param message the message that has been dismissed
     */
    fun reportInAppMessageDismissed(context: Context, message: CampaignPayload) {
        // report the inapp dismiss here
        inAppIsDismissed(context, message, false)
    }

    /**
     * Exposed for the caller to report message rating to backend.
     *
     * @param context the context
     * @param message the message content
     * @param rating submitted rating
     */
    fun reportInAppMessageRating(context: Context, message: CampaignPayload, rating: Int) {
        // report the inapp rating here
        submitRating(context, message, rating)
    }

    /**
     * Exposed for the caller to report message feedback to backend.
     *
     * @param context the context
     * @param message the message content
     * @param feedbackOptions selected feedback options
     */
    fun reportInAppMessageFeedback(context: Context, message: CampaignPayload, feedbackOptions: List<Int>) {
        // report the inapp feedback here
        submitFeedback(context, message, feedbackOptions.toMutableList())
    }
}
