package com.telverix.hydra.pushbase

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.telverix.hydra.android.sdk.push.PushBaseHandler
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.handler.PullNotificationHandler

/**
 * Base implementation of PushBaseHandler interface that provides push notification functionality.
 * This class handles core push operations like app open and logout events.
 */
class PushBaseHandlerImpl : PushBaseHandler {
    
    /**
     * Called when the app is opened. Initializes necessary components for push notifications.
     * @param context The application context
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onAppOpen(context: Context) {
        // Runs on every app open, so both steps below must tolerate repeated calls.
        Logger.v("onAppOpen is called")
        // Any failure is logged and swallowed, so a sync error does not stop the app from opening.
        try {
            // Initialize pull notifications and set up notification channels
            PullNotificationHandler.syncPullData(context)
            PushHelper.setUpNotificationChannels(context)
        } catch (e: Exception) {
            Logger.e("Error in onAppOpen: ${e.message}")
        }
    }

    /**
     * Called when the user logs out. Performs necessary cleanup operations.
     * @param context The application context
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onLogOut(context: Context) {
        Logger.v("onLogOut is called")
        try {
            // Clean up message handler and notifications
            HydraPushBaseManager.getMessageHandler(context)?.apply {
                onLogOut(context)
                Logger.d("MessageHandler logout completed")
            } ?: Logger.w("MessageHandler null during logout - some cleanup may be skipped")
            
            // Runs even when the message handler was null, so worker cleanup does not depend on
            // handler availability.
            HydraPushBaseManager.cleanupDLRWorkManager(context)
            Logger.d("DLR WorkManager cleanup completed")
            // Cancels notifications last, after the handler and worker cleanup, so nothing left on
            // screen belongs to the logged-out user.
            PushHelper.cancelAllNotifications(context)
        } catch (e: Exception) {
            Logger.e("Error in onLogOut: ${e.message}")
        }
    }
}
