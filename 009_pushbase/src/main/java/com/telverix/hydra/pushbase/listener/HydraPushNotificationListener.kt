/*
 * Declares push notification callbacks as an interface in which every method has a default body
 * that only writes a verbose log, so an implementer overrides just the events it cares about. Each
 * method carries @MainThread, so callers are expected to invoke it on the main thread.
 */
package com.telverix.hydra.pushbase.listener

import android.content.Context
import androidx.annotation.MainThread
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

interface HydraPushNotificationListener {
    @MainThread
    fun onNotificationReceived(context: Context, payload: NotificationPayload){
        Logger.v("Callback for notification is Received")
    }
    @MainThread
    fun onNotificationShown(context: Context, payload: NotificationPayload){
        Logger.v("Callback for notification is Shown")
    }
    @MainThread
    fun onNotificationClick(context: Context, payload: NotificationPayload, cta: CTA?): Boolean {
        Logger.v("Callback for notification is Clicked")
        println(">>>>>>>>> onNotificationClick")
        return false
    }

    @MainThread
    fun onNotificationDismissed(context: Context, payload: NotificationPayload) {
        Logger.v("Callback for notification is dismissed")
    }

    @MainThread
    fun handleCustomAction(context: Context, payload: String) {
        Logger.v("Callback for custom action")
    }
}
