/*
 * Routes an incoming FCM message that is not a Hydra payload either to a system notification built
 * by the SDK or to the app's listeners. notifyNonHydraPushPayload asks decideWhoHandles, which
 * polls every listener in FcmListener.nonHydraPushListener and falls back to the fcmConfig flag.
 * It then either tries showBasicNonHydraNotification before calling notifyApp, or calls notifyApp
 * directly. The listener collection is the only shared state, and it is read twice per message:
 * once for the vote and once for delivery. Listeners receive onPushReceived in every branch, even
 * after the SDK displays the notification itself.
 */
package com.telverix.hydra.firebase

import android.app.NotificationManager
import android.content.Context

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.listener.FcmListener
import com.telverix.hydra.firebase.notification.NonHydraNotificationBuilder
import com.telverix.hydra.pushbase.HydraPushApi
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no state of its own, so concurrent calls share only the listener collection owned by
 * FcmListener.
 */
internal object FirebaseTokenNotifier {
    private val TAG = "FirebaseTokenNotifier"
    
    /**
     * Main entry point for non-Hydra push notifications
     * Determines handling strategy and executes it
     */
    internal fun notifyNonHydraPushPayload(context: Context, remoteMessage: RemoteMessage) {
        Logger.d("$TAG: notifyNonHydraPushPayload() : Non-Hydra push payload received")
        Logger.d("$TAG: notifyNonHydraPushPayload() : Message ID: ${remoteMessage.messageId}, From: ${remoteMessage.from}, Message Type: ${remoteMessage.messageType}")
        
        val decision = decideWhoHandles(remoteMessage)
        Logger.d("$TAG: notifyNonHydraPushPayload() : Decision made: $decision")
        
        when (decision) {
            HandlingDecision.SDK_HANDLES -> {
                Logger.d("$TAG: notifyNonHydraPushPayload() : SDK will handle notification display")
                // SDK displays, then notifies app of what it displayed
                if (showBasicNonHydraNotification(context, remoteMessage)) {
                    Logger.d("$TAG: notifyNonHydraPushPayload() : SDK successfully displayed notification")
                    Logger.d("$TAG: notifyNonHydraPushPayload() : Notifying app listeners for awareness")
                    notifyApp(remoteMessage)
                } else {
                    Logger.d("$TAG: notifyNonHydraPushPayload() : SDK failed to display notification, falling back to app callback")
                    // Fallback to app callback if SDK fails
                    notifyApp(remoteMessage)
                }
            }
            
            HandlingDecision.APP_HANDLES -> {
                Logger.d("$TAG: notifyNonHydraPushPayload() : App will handle notification")
                notifyApp(remoteMessage)
            }
        }
    }
    
    /**
     * Decide who should handle the notification using multi-level strategy
     * Priority: App Decision > Config Flag > Default (SDK handles)
     */
    private fun decideWhoHandles(remoteMessage: RemoteMessage): HandlingDecision {
        // Listener votes outrank the config flag: false from any listener wins, then true from any
        // listener, and the config flag decides only when there is no opinion.
        Logger.d("$TAG: decideWhoHandles() : Starting decision process")
        
        // 1. Get all registered listeners
        val registeredListeners = FcmListener.nonHydraPushListener

        Logger.d("$TAG: decideWhoHandles() : Number of registered listeners: ${registeredListeners.size}")
        
        // With no listeners, none can vote, so the config flag alone decides.
        if (registeredListeners.isEmpty()) {
            // No listeners registered, check config flag
            Logger.d("$TAG: decideWhoHandles() : No listeners registered, using config flag")
            return useConfigDecision()
        }
        
        // 2. Query ALL listeners
        Logger.d("$TAG: decideWhoHandles() : Querying listeners for decision")
        // map polls every listener without short-circuiting, so each one is asked even after an
        // earlier one returned false. A thrown Exception counts as no opinion, the same as null.
        val decisions = registeredListeners.map { listener ->
            try {
                val decision = listener.shouldSDKHandleNonHydraNotification(remoteMessage)
                Logger.d("$TAG: decideWhoHandles() : Listener returned decision: $decision")
                decision
            } catch (e: Exception) {
                Logger.d("$TAG: decideWhoHandles() : Listener exception in shouldSDKHandleNonHydraNotification: ${e.message}, treating as null")
                // 3. Handle exceptions - null means delegate to next level
                null
            }
        }
        
        // Example: votes [true, null, false] give APP_HANDLES because false wins; [true, null]
        // give SDK_HANDLES; [null, null] fall through to useConfigDecision.
        return when {
            // 4. If ANY listener returned false → App handles
            decisions.any { it == false } -> {
                Logger.d("$TAG: decideWhoHandles() : At least one listener returned false → App handles")
                HandlingDecision.APP_HANDLES
            }
            
            // If at least one listener returned true and none returned false → SDK handles
            decisions.any { it == true } -> {
                Logger.d("$TAG: decideWhoHandles() : At least one listener returned true (and none false) → SDK handles")
                HandlingDecision.SDK_HANDLES
            }
            
            // All null → Use config flag
            else -> {
                Logger.d("$TAG: decideWhoHandles() : All listeners returned null → Using config flag")
                useConfigDecision()
            }
        }
    }
    
    /**
     * Use configuration flag as fallback decision
     */
    private fun useConfigDecision(): HandlingDecision {
        // A missing defaultConfig or fcmConfig yields false, so an SDK without this setting
        // displays the notification itself.
        val appHandles = HydraAPI.defaultConfig?.fcmConfig?.appHandlesNonHydraNotifications ?: false
        
        return if (appHandles) {
            Logger.d("$TAG: Config flag appHandlesNonHydraNotifications is true → App handles")
            HandlingDecision.APP_HANDLES
        } else {
            Logger.d("$TAG: Config flag appHandlesNonHydraNotifications is false → SDK handles (default fallback)")
            // Default fallback: SDK handles
            HandlingDecision.SDK_HANDLES
        }
    }

    /**
     * Shows a basic notification for non-Hydra push payload with comprehensive error handling
     */
    private fun showBasicNonHydraNotification(context: Context, remoteMessage: RemoteMessage): Boolean {
        // The outer try turns any Exception from the permission check, ID generation or build into
        // false, so the caller falls back to listeners only.
        try {
            Logger.d("$TAG: showBasicNonHydraNotification() : Starting notification display process")
            
            // 1. Verify notification permissions
            val hasPermission = HydraPushApi.getInstance().isNotificationEnabled(context)
            // Without permission nothing is posted, but the caller still delivers the message to
            // listeners.
            if (!hasPermission) {
                Logger.d("$TAG: showBasicNonHydraNotification() : Notification permissions not granted, cannot display notification")
                return false
            }
            
            Logger.d("$TAG: showBasicNonHydraNotification() : Notification permissions verified")
            
            // 2. Generate unique notification ID
            val notificationId = NonHydraNotificationBuilder.generateNotificationId()
            Logger.d("$TAG: showBasicNonHydraNotification() : Generated notification ID: $notificationId")
            
            // 3. Build the notification with timeout protection
            val notificationBuilder = runBlocking {
                // runBlocking holds the calling thread for up to 10000 ms while the builder runs.
                // On timeout, withTimeoutOrNull cancels the build and yields null.
                withTimeoutOrNull(10000) { // 10 second timeout
                    Logger.d("$TAG: showBasicNonHydraNotification() : Building notification in coroutine")
                    NonHydraNotificationBuilder.buildNotification(context, remoteMessage, notificationId)
                }
            }
            
            // Null here covers both a timeout and a builder that itself returned null, and the two
            // cases cannot be told apart.
            if (notificationBuilder == null) {
                Logger.d("$TAG: showBasicNonHydraNotification() : Failed to build notification from RemoteMessage (timeout or error)")
                return false
            }
            
            Logger.d("$TAG: showBasicNonHydraNotification() : Notification build completed successfully")
            
            // 4. Display notification with error handling
            return try {
                // Errors from the NotificationManager lookup, build() or notify() are caught here,
                // so they get their own log line but still return false.
                Logger.d("$TAG: showBasicNonHydraNotification() : Displaying notification with ID: $notificationId")
                val notificationService = context
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification = notificationBuilder.build()
                
                // Posting under an ID that is already shown replaces that notification, which is
                // why a freshly generated ID is used for each message.
                notificationService.notify(notificationId, notification)
                Logger.d("$TAG: showBasicNonHydraNotification() : Successfully displayed non-Hydra notification with ID: $notificationId")
                true
            } catch (e: Exception) {
                Logger.e("$TAG: showBasicNonHydraNotification() : Error displaying notification: ${e.message}")
                false
            }
            
        } catch (e: Exception) {
            Logger.e("$TAG: showBasicNonHydraNotification() : Error showing basic notification: ${e.message}")
            return false
        }
    }
    
    /**
     * Notifies all registered listeners about the push payload asynchronously
     */
    private fun notifyApp(remoteMessage: RemoteMessage) {
        // The collection is read again, so a listener added or removed since decideWhoHandles is
        // reflected here rather than in the vote.
        val registeredListeners = FcmListener.nonHydraPushListener

        if (registeredListeners.isEmpty()) {
            Logger.v("$TAG: No listeners registered for non-Hydra notifications")
            return
        }

        // Exceptions are already caught inside each launch, so this handler only sees Throwables
        // that are not Exceptions.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Logger.e("$TAG: Uncaught exception in listener coroutine: ${throwable.message}")
        }

        // Each listener gets its own scope with a SupervisorJob on the main dispatcher, so one
        // failure does not cancel the others. The method returns before any onPushReceived runs,
        // and the launched scopes are never cancelled afterwards.
        registeredListeners.forEach { listener ->
            CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler).launch {
                try {
                    listener.onPushReceived(remoteMessage)
                } catch (e: Exception) {
                    Logger.e("$TAG: Error in listener.onPushReceived(): ${e.message}")
                }
            }
        }
    }
}
