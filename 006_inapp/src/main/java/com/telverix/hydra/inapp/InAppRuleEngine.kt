/*
 * Picks which stored campaign to show and holds a cool-down after an in-app message is dismissed.
 * getCampaignToDisplay first tries an event-triggered campaign whose trigger attributes match the
 * event. It then tries an instant campaign, and an app-launch campaign only when appLaunch is
 * true. While the countdown started by startCountdownTimer runs, it returns null. Finishing or
 * cancelling the timer clears the cool-down, and a finish also asks the InAppProvider controller
 * to show a campaign.
 */
package com.telverix.hydra.inapp

import android.content.Context
import android.os.CountDownTimer
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.database.InAppDbManager
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InAppRuleEngine(val dbManager: InAppDbManager) {

  var countdownFinished: Boolean = true
  var timer: CountDownTimer? = null

  suspend fun getCampaignToDisplay(
    appLaunch: Boolean,
    eventName: String? = null,
    attributes: Map<String, Any>? = null
  ): CampaignPayload? {
    // During the cool-down nothing is returned, not even instant or app-launch campaigns.
    if (!countdownFinished) return null
    // Null rows from the db manager are dropped before matching.
    val allCampaigns: List<CampaignPayload> = dbManager.getAllCampaigns(100).filterNotNull()
    allCampaigns.forEach { campaign ->
      Logger.v(
        "getCampaignToDisplay: finding matching trigger for event $eventName with $campaign"
      )
      var attributeMatchCount = 0
      // match campaigns triggered by this event
      if (campaign.campaignType == eventName) {
        attributes?.keys?.forEach { key ->
          if (campaign.eventAttribiutes?.containsKey(key) == true) {
            val value = campaign.eventAttribiutes?.get(key)
            // Values are compared with equals, so their types must match too: for example, an Int
            // 1 does not equal a Long 1.
            if (value != null && value == attributes[key]) {
              attributeMatchCount++
            }
          }
        }
        // The campaign shows only when the event carries each of its trigger attributes with the
        // same value; otherwise it stays stored for a later matching event.
        if (attributeMatchCount == (campaign.eventAttribiutes?.size ?: 0)) {
          // The first match in the list order wins.
          return campaign
        }
      }
    }
    // if no match for above, check instant campaigns
    val campaignToDisplay =
      dbManager.getInstantCampaignToDisplay(1)
    if (campaignToDisplay != null) {
      Logger.v("getCampaignToDisplay: sending instant campaign to display $campaignToDisplay")
      return campaignToDisplay
    }

    // check app launch campaign
    if (!appLaunch) {
      Logger.v("getCampaignToDisplay:no campaign found to display ")
      return null
    }
    val launchCampaign =
      dbManager.getAppLaunchCampaignToDisplay(1)
    Logger.v("getCampaignToDisplay: sending app launch campaign to display $launchCampaign")
    return launchCampaign
  }

  fun startCountdownTimer(context: Context) {
    // The flag is cleared before the timer starts, so lookups made in the meantime return null.
    countdownFinished = false
    timer = downTimer(context)
    timer?.let {
      Logger.d("Starting countdown timer after inapp dismiss")
      it.start()
    }
  }

  fun cancelCountdownTimer() {
    // The flag is reset first so a campaign can show at once, and cancelling keeps onFinish from
    // running.
    countdownFinished = true
    timer?.let {
      Logger.d("Cancel countdown timer")
      it.cancel()
    }
  }

  private fun downTimer(context: Context): CountDownTimer {
    // The timer runs for 10 s in total and ticks every 1 s, only to log.
    return object : CountDownTimer(
      10000,
      1000
    ) {

      override fun onTick(millisUntilFinished: Long) {
        Logger.v("CountDownTimer millisUntilFinished $millisUntilFinished ")
      }

      override fun onFinish() {
        Logger.d("Countdown timer finished, will try to show in app")
        countdownFinished = true
        // This runs on a fresh IO coroutine scope that is not tied to any lifecycle, after the
        // cool-down flag is reset.
        CoroutineScope(Dispatchers.IO).launch {
          InAppProvider.getInAppController(context).showCampaign(context = context)
        }
      }
    }
  }
}
