package com.telverix.hydra.pushbase

import android.content.Context
import android.content.Intent
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.listener.NotificationPermissionListener
import com.telverix.hydra.pushbase.permissions.PermissionActivity
import com.telverix.hydra.pushbase.permissions.PermissionHandler
import com.telverix.hydra.pushbase.utils.Constants

/**
 * The app-facing push API: tells Hydra's payloads and its in-app campaigns apart, says whether
 * notifications can be shown, and registers the app's notification and permission listeners.
 */
class HydraPushApi private constructor() {

    /** Every Hydra payload, push or in-app, carries its scope. */
    fun isFromHydraPlatform(payload: Map<String, String>): Boolean =
        payload.containsKey(Constants.NOTIFICATION_SCOPE)

    /** In-app campaigns carry the same type that marks them on the pull route. */
    fun isInAppPayload(payload: Map<String, String>): Boolean =
        payload[Constants.PULL_TYPE] == Constants.PULL_TYPE_INAPP

    fun isNotificationEnabled(context: Context): Boolean =
        PermissionHandler.isNotificationEnabled(context)

    fun registerPushNotificationListener(listener: HydraPushNotificationListener) {
        // addIfAbsent keeps one entry per listener, so a listener registered twice still hears
        // each event once.
        HydraPushBaseManager.listeners.addIfAbsent(listener)
    }

    /** Asks the user for the notification permission; the listener, if any, hears the answer. */
    fun requestNotificationPermission(context: Context, listener: NotificationPermissionListener? = null) {
        // The listener is added before the activity starts, so it is already present when the
        // answer arrives. Because it is a set, the same listener is held only once.
        listener?.let { HydraPushBaseManager.permissionListeners.add(it) }
        // NEW_TASK is needed because a context that is not an activity, such as the application,
        // cannot start an activity without it.
        context.startActivity(
            Intent(context, PermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        /**
         * This instance is created once, when the class loads, and getInstance always returns it.
         */
        private val instance = HydraPushApi()

        @JvmStatic
        fun getInstance(): HydraPushApi = instance
    }
}
