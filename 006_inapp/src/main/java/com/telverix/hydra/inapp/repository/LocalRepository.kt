/*
 * Stores in-app campaigns delivered by silent push. handleSilentPush picks a save path by trigger
 * type, and each path maps the payload to a CampaignPayload, inserts it through dbManager and
 * caches its media. App launch campaigns also keep their scope in shared preferences under one
 * key. That key lets a new app launch campaign delete the previous row, and lets
 * deleteShownCampaign clear the key once that campaign is removed.
 */
package com.telverix.hydra.inapp.repository

import android.content.Context
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.inapp.database.InAppDbManager
import com.telverix.hydra.inapp.repository.model.InAppPayload
import com.telverix.hydra.inapp.repository.model.TriggerType
import com.telverix.hydra.inapp.utils.ImageHelper

class LocalRepository(val dbManager: InAppDbManager) {

    val tag = "LocalRepository"

    suspend fun handleSilentPush(context: Context, inAppPayload: InAppPayload) {
        // A null trigger or an unmatched type reaches the else branch, and nothing is stored.
        when (inAppPayload.trigger?.triggerType) {
            TriggerType.APP_LAUNCH -> {
                Logger.v("$tag handleCampaign triggerType is app launch")
                saveAppLaunchCampaign(context, inAppPayload)
            }
            TriggerType.INSTANT -> {
                Logger.v("$tag handleCampaign triggerType is instant")
                saveInstantCampaign(context, inAppPayload)
            }
            TriggerType.CUSTOM -> {
                Logger.v("$tag handleCampaign triggerType is custom event")
                saveCustomEventTrigger(context, inAppPayload)
            }
            else -> {
                Logger.v("$tag handleCampaign triggerType is unknown")
            }
        }
    }

    suspend fun saveAppLaunchCampaign(context: Context, inAppPayload: InAppPayload) {
        // Exceptions are caught and only logged, so callers never see a failure from this path.
        try {
            // Only one app launch campaign is kept; the previous one is replaced.
            val scope = getAppLaunchCampaignScope()
            // A blank stored scope skips the delete, which happens on a fresh install and after
            // deleteShownCampaign resets the key.
            if (scope.isNotBlank()) {
                Logger.v("$tag saveAppLaunchCampaign old campaign exists with scope $scope")
                dbManager.deleteCampaignWithScope(scope)
            }

            val campaignPayload = inAppPayload.mapToCampaignPayload(context)
            Logger.v("$tag saveAppLaunchCampaign inserting new campaign $campaignPayload")
            dbManager.insertCampaign(campaignPayload)
            ImageHelper.downloadMediaInCache(context, campaignPayload)
            Logger.v("$tag saveAppLaunchCampaign saving new campaign scope ${inAppPayload.scope}")
            // The scope is written last, so it is only saved if the insert and the media download
            // did not throw.
            saveAppLaunchCampaignScope(inAppPayload.scope)
        } catch (ex: Exception) {
            Logger.v("$tag saveAppLaunchCampaign failed $ex")
        }
    }

    /**
     * Unlike the app launch path, earlier campaigns are kept and exceptions reach the caller.
     */
    suspend fun saveInstantCampaign(context: Context, inAppPayload: InAppPayload) {
        val campaignPayload = inAppPayload.mapToCampaignPayload(context)
        Logger.v("$tag saveInstantCampaign inserting new campaign $campaignPayload")
        dbManager.insertCampaign(campaignPayload)
        ImageHelper.downloadMediaInCache(context, campaignPayload)
    }

    /**
     * Runs the same steps as saveInstantCampaign and differs only in its log text.
     */
    suspend fun saveCustomEventTrigger(context: Context, inAppPayload: InAppPayload) {
        val campaignPayload = inAppPayload.mapToCampaignPayload(context)
        Logger.v("$tag saveCustomEventTrigger inserting new campaign $campaignPayload")
        dbManager.insertCampaign(campaignPayload)
        ImageHelper.downloadMediaInCache(context, campaignPayload)
    }

    /**
     * Removes every campaign row but leaves the stored app launch scope untouched.
     */
    suspend fun deleteAllCampaignsOnLogOut() {
        dbManager.deleteAllCampaigns()
    }

    suspend fun deleteShownCampaign(scope: String) {
        dbManager.deleteCampaignWithScope(scope)
        // The stored scope is cleared only if it matches the deleted one. For example, with "A"
        // stored, deleting "B" leaves "A".
        getAppLaunchCampaignScope().also { lastScope ->
            if (lastScope == scope) {
                saveAppLaunchCampaignScope("")
            }
        }
    }

    /**
     * Both accessors share one preference key, and reads fall back to an empty string when nothing
     * has been written.
     */
    fun saveAppLaunchCampaignScope(scope: String) {
        SharedPrefsHelper.write("AppLaunch_CAMPAIGN_SCOPE", scope)
    }

    fun getAppLaunchCampaignScope(): String {
        return SharedPrefsHelper.read("AppLaunch_CAMPAIGN_SCOPE", "")
    }
}
