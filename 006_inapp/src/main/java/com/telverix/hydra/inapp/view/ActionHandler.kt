/*
 * Dispatches an in-app message's call-to-action. onActionPerformed marks the campaign payload as
 * handled, then routes by CTA type. URL and deep-link CTAs go first to a client click listener
 * found for the default config, and the handler only starts its own ACTION_VIEW intent when that
 * listener is absent or returns false; in both cases the in-app controller is then told of the
 * click. Rating and feedback CTAs forward the collected stars or option ids to the controller,
 * while app-rating CTAs are only logged.
 */
package com.telverix.hydra.inapp.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.InAppProvider
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.internal.InAppUIInstanceProvider
import com.telverix.hydra.inapp.repository.model.CTA
import com.telverix.hydra.inapp.repository.model.CTATYPE

class ActionHandler {
  
  
  fun onActionPerformed(
    activity: Activity,
    cta: CTA,
    campaignPayload: CampaignPayload,
    rating: Int = 0,
    feedbackOptionIds: MutableList<Int> = mutableListOf()
  ) {
    try {
      Logger.v("onActionPerformed() : $cta")
      // Set before dispatch, so the payload stays flagged as handled even if a later step throws.
      campaignPayload.handledAction = true
      when (cta.type) {
        CTATYPE.EXTERNAL_URL, CTATYPE.DEEP_LINK -> {
          // True means the client app navigated itself, so no SDK intent is started; the click is
          // still reported to the controller below.
          if (onMessageClick(activity, cta)) {
            Logger.d("Client App is handling inbox click navigation action")
          } else {
            navigationAction(activity, cta)
          }
          InAppProvider.getInAppController(activity)
            .inAppIsClicked(activity, campaignPayload, cta.actionText, cta.action)
        }
        
        CTATYPE.RATING -> {
          Logger.v("onActionPerformed() :  Rating action performed with stars $rating")
          // The rating defaults to 0, so a caller that omits it submits zero stars.
          InAppProvider.getInAppController(activity)
            .submitRating(activity, campaignPayload, rating)
        }
        
        CTATYPE.FEEDBACK -> {
          Logger.v("onActionPerformed() :  Feedback submitted action performed with feedback $feedbackOptionIds")
          // Defaults to an empty list when the caller passes no selected options.
          InAppProvider.getInAppController(activity)
            .submitFeedback(activity, campaignPayload, feedbackOptionIds)
        }
        
        CTATYPE.APPRATING -> {
          Logger.v("onActionPerformed() :  App Rating action performed")
        }
        
        else -> {
          Logger.v("onActionPerformed() :  Did not find a suitable action")
        }
      }
    } catch (e: Exception) {
      // Exceptions from the listener, intent start or controller are logged at verbose level and
      // swallowed, so they never reach the caller's click handler.
      Logger.v("onActionPerformed() : $e")
    }
  }
  
  
  fun navigationAction(activity: Activity, cta: CTA) {
    when (cta.type) {
      CTATYPE.EXTERNAL_URL -> {
        handleExternalURL(activity, cta)
      }
      CTATYPE.DEEP_LINK -> {
        handleDeeplink(activity, cta)
      }
      else -> {
        Logger.v("navigationAction() :  Did not find a suitable action")
      }
    }
  }
  
  fun handleExternalURL(activity: Activity, cta: CTA) {
    Logger.v("handleExternalURL() : Open External URL for cta $cta ")
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(cta.action)
    activity.startActivity(intent)
  }
  
  fun handleDeeplink(activity: Activity, cta: CTA) {
    Logger.v("handleDeeplink() : handling Deeplink url for cta $cta ")
    // A null action starts no activity and only the log line above is written.
    cta.action?.let {
      val url = Uri.parse(it)
      val redirectIntent = Intent(Intent.ACTION_VIEW, url)
      activity.startActivity(redirectIntent)
    }
  }
  
  private fun onMessageClick(context: Context, cta: CTA): Boolean {
    // Returns false when there is no default config or no click listener cached for it; otherwise
    // the listener's own answer decides.
    HydraAPI.defaultConfig?.let { creator ->
      InAppUIInstanceProvider.getCacheForInstance(creator).clickListener?.let { returnVal ->
        return returnVal.onMessageClick(context, cta)
      }
    }
    return false
  }
}
