/*
 * Checks run before a push is shown: that the payload has a scope and message, that the SDK config
 * has a usable small icon, and that the payload targets the current user and account. Each returns
 * a Boolean, and the object keeps no state.
 */
package com.telverix.hydra.pushbase.utils

import android.annotation.SuppressLint
import android.content.Context

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

@SuppressLint("RestrictedApi")
internal object ValidationUtil {
    fun isValidPayload(context: Context, payload: NotificationPayload): Boolean {

        // A missing scope is only logged, while a missing message is also reported to the tracking
        // manager when one is available.
        if (payload.scope.isNullOrBlank()) {
            Logger.v("isValidPayload() fails: scope is not available with payload:m$payload")
            return false
        }
        if (payload.notificationBody.message.isNullOrBlank()) {
            val trackingManager = HydraPushBaseManager.getTrackingManager(context)
            trackingManager?.logNotificationRejected(payload, "MESSAGE_NOT_AVAILABLE")
            return false
        }
        return true
    }


    fun hasMetaDataForShowingPush(): Boolean {
        var isMetaInformationMissing = false
        val config = HydraAPI.defaultConfig
        val notificationConfig = config?.notificationConfig
        // A missing config or notificationConfig counts as nothing missing, so the method returns
        // true; only a smallIcon equal to -1 yields false.
        if (config != null && notificationConfig != null) {
            if (notificationConfig.smallIcon == -1) {
                isMetaInformationMissing = true
            }
        }
        return !isMetaInformationMissing
    }


    /**
     * Checks that the payload's user id matches the logged-in user and its account id
     * matches the configured account; only then the notification is processed.
     */
    fun isPayloadValidForCurrentUser(payload: NotificationPayload): Boolean {
        // Any exception here ends in false, so a failure rejects the payload.
        try {
            val loggedInCUID = SharedPrefsHelper.read("CUID", "") as String?
            Logger.v("isPayloadValidForCurrentUser(): logged in user is $loggedInCUID")
            // The elvis operator binds tighter than ==, so the payload's accountId is compared
            // with the configured one or its fallback.
            if (payload.cuid == loggedInCUID && payload.accountId ==
                HydraAPI.defaultConfig?.accountId ?: "") {
                return true
            }
        } catch (e: Exception) {
            Logger.v("Error : " + e.message + " isPayloadValidForCurrentUser() ");
        }
        return false
    }
}
