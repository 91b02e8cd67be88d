/*
 * Receives Firebase Cloud Messaging callbacks and routes them into the SDK. Each incoming message
 * is classified by HydraPushApi.isFromHydraPlatform: Hydra payloads go to HydraFirebaseAPI for
 * processing, and all others go to FirebaseTokenNotifier so the app can handle them. Refreshed
 * tokens reach TokenRegistrationHandler only when FCM registration is enabled in the default
 * config.
 */
package com.telverix.hydra.firebase

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.handler.RegistrationHandler
import com.telverix.hydra.firebase.handler.TokenRegistrationHandler
import com.telverix.hydra.pushbase.HydraPushApi
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class HydraFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            // Only the data map decides the routing; the message's other fields are not inspected
            // for it.
            val pushNotificationPayload: Map<String, String> = message.data
            Logger.i("FCM Push received: $pushNotificationPayload")
            Logger.d(
                "HydraFirebaseMessagingService.onMessageReceived() : Message ID: ${message.messageId}" +
                    ", From: ${message.from}" +
                    ", Message Type: ${message.messageType}"
            )
            if (HydraPushApi.getInstance().isFromHydraPlatform(pushNotificationPayload)) {
                Logger.d(
                    "HydraFirebaseMessagingService.onMessageReceived() : Processing Hydra push payload : $pushNotificationPayload"
                )
                val api = HydraFirebaseAPI.getInstance()
                api.passPushPayload(applicationContext, pushNotificationPayload)
            } else {
                Logger.d(
                    "HydraFirebaseMessagingService.onMessageReceived() : Non-Hydra push payload received"
                )
                Logger.d(
                        "HydraFirebaseMessagingService.onMessageReceived() : Delegating to FirebaseTokenNotifier for non-Hydra notification"
                )
                // Non-Hydra handlers get the full RemoteMessage rather than only its data map.
                FirebaseTokenNotifier.notifyNonHydraPushPayload(applicationContext, message)
            }
        } catch (ex: Exception) {
            // Failures are logged and not rethrown, so an error in one payload does not escape the
            // service callback.
            Logger.e(
                "HydraFirebaseMessagingService.onMessageReceived() : Error in Push Notification onMessageReceived() : ${ex.message}"
            )
        }
    }

    override fun onNewToken(token: String) {
        try {
            Logger.d("onNewToken() : Push Token $token")
            // With registration disabled or no default config, the new token is dropped and token
            // listeners are not notified either.
            if (!RegistrationHandler.shouldRegisterForPush()) return
            TokenRegistrationHandler.processPushToken(this.applicationContext, token)
        } catch (ex: Exception) {
            Logger.d("Error : " + ex.message + " onNewToken")
        }
    }
}
