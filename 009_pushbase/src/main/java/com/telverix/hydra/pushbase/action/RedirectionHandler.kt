/*
 * Turns a tapped notification or button into an activity launch. A CTA with a known type and a
 * non-blank action opens that link with ACTION_VIEW. Anything else falls back to the app's launch
 * intent, and any failure is only logged.
 */
package com.telverix.hydra.pushbase.action

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.CTATYPE
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

/**
 * Opens what a notification or its button points to: its web link or deep link, or else the app.
 */
class RedirectionHandler {

    fun onHandleRedirection(activity: Activity, payload: NotificationPayload, cta: CTA?) {
        Logger.v("onHandleRedirection() : ${payload.scope} cta $cta")
        try {
            val link = cta?.action
            // A null CTA, an UNKNOWN type or a blank action all take the launch-intent branch.
            // That intent can itself be null, in which case nothing starts.
            val intent = if (cta != null && cta.type != CTATYPE.UNKNOWN && !link.isNullOrBlank()) {
                Intent(Intent.ACTION_VIEW, Uri.parse(link))
            } else {
                activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            }
            intent?.let { activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        } catch (e: Exception) {
            Logger.v("onHandleRedirection() : $e")
        }
    }
}
