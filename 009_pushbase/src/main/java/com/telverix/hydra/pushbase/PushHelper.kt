package com.telverix.hydra.pushbase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.inapp.InAppManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.permissions.PermissionHandler
import com.telverix.hydra.pushbase.utils.BuildConfigUtil
import com.telverix.hydra.pushbase.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Helper class for handling push notification operations.
 * Provides functionality for processing push payloads, managing notification channels,
 * and handling notification states.
 */
object PushHelper {

    /**
     * Process a push notification payload.
     * Waits for SDK and MessageHandler to be properly initialized before processing.
     *
     * @param context The application context
     * @param pushPayload The bundle containing push notification data
     * @param isFromPullRoute Whether the notification is from a pull route
     */
    fun handlePushPayload(
        context: Context,
        pushPayload: Bundle,
        isFromPullRoute: Boolean = false
    ) {
        // Each call launches a fresh, unscoped coroutine on the IO dispatcher and returns at once;
        // callers cannot await or cancel the processing.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Logger.i("Processing push payload: $pushPayload, isFromPullRoute: $isFromPullRoute")

                // Fast path: if SDK instance and MessageHandler are already initialized,
                // process immediately without any delay.
                val existingSdk = HydraAPI.getDefaultInstance(context)
                var messageHandler = HydraPushBaseManager.getMessageHandler(context)
                // The fast path skips both wait loops, so a handler found here is used without
                // re-checking.
                if (existingSdk != null && messageHandler != null) {
                    Logger.d("[RN-FAST-PATH] SDK and MessageHandler already ready - proceeding immediately")
                } else {
                    // Step 1: Wait for SDK instance
                    var sdkWaitAttempts = 0
                    // 50 attempts with a 300 ms delay gives about 50 × 300 = 15000 ms of waiting.
                    val maxSdkWaitAttempts = 50 // 15 seconds total

                    while (HydraAPI.getDefaultInstance(context) == null) {
                        sdkWaitAttempts++
                        Logger.d("[RN-DEBUG] SDK not ready - Wait attempt $sdkWaitAttempts/$maxSdkWaitAttempts")

                        // Diagnostic logging for React Native scenarios
                        if (sdkWaitAttempts == 5 && HydraAPI.defaultConfig == null) {
                            Logger.e("[RN-CRITICAL] SDK completely uninitialized - defaultConfig is NULL")
                            Logger.e("[RN-CRITICAL] React Native app has not called SDK initialization yet")
                            Logger.e("[RN-CRITICAL] FCM notification arrived before SDK setup")
                        }

                        // Breaks instead of returning; the instance lookup below decides whether
                        // processing continues.
                        if (sdkWaitAttempts >= maxSdkWaitAttempts) {
                            Logger.e("CRITICAL: SDK initialization timeout after ${maxSdkWaitAttempts * 300}ms")
                            Logger.e("This may cause DLR events to be lost for React Native apps")
                            break
                        }

                        // Re-checks before sleeping so an instance that appeared during this
                        // iteration avoids a needless 300 ms delay.
                        if (HydraAPI.getDefaultInstance(context) == null) {
                            delay(300)
                            Logger.v("onMessageReceived(): delayed for 300 ms (attempt $sdkWaitAttempts)")
                        }
                    }

                    val sdkInstance = HydraAPI.getDefaultInstance(context)
                    // Reaching here with no instance means the 15 s wait ran out, and the payload
                    // is dropped.
                    if (sdkInstance == null) {
                        Logger.e("CRITICAL: Failed to get SDK instance - DLR events will be lost")
                        return@launch
                    }

                    Logger.d("SDK account ID: ${sdkInstance.coreState.config?.accountId}")

                    // Step 2: Wait for MessageHandler
                    var messageHandlerWaitAttempts = 0
                    // 20 attempts × 300 ms = 6000 ms, on top of any time already spent waiting for
                    // the SDK.
                    val maxMessageHandlerWaitAttempts = 20 // 6 seconds total

                    // The handler is fetched again after each delay; the loop ends when one
                    // appears or attempts run out.
                    while (messageHandler == null && messageHandlerWaitAttempts < maxMessageHandlerWaitAttempts) {
                        messageHandlerWaitAttempts++
                        Logger.d("MessageHandler not ready - Wait attempt $messageHandlerWaitAttempts/$maxMessageHandlerWaitAttempts")
                        delay(300)
                        messageHandler = HydraPushBaseManager.getMessageHandler(context)
                    }
                }

                // Step 3: Check MessageHandler (critical for DLR processing)
                if (messageHandler == null) {
                    Logger.e("CRITICAL: MessageHandler timeout - DLR processing failed")
                    Logger.e("This indicates MessageHandler initialization issue in React Native app")
                    return@launch
                }

                // Step 4: Process the notification with initialized components
                Logger.d("MessageHandler obtained - proceeding with DLR processing")
                messageHandler.onMessageReceived(context, pushPayload, isFromPullRoute)
                Logger.d("DLR processing completed successfully")

            } catch (e: Exception) {
                Logger.e("Error handling push payload: ${e.message}")
                // Rethrowing inside a bare CoroutineScope sends the exception to the default
                // uncaught handler, after it is logged.
                throw e
            }
        }
    }


    /**
     * Process a push notification payload.
     * Determines if the payload is for In-App or Push notification.
     * 
     * @param context The application context
     * @param pushPayload The map containing push notification data
     * @param isFromPullRoute Whether the notification is from a pull route
     */
    fun handlePushPayload(
        context: Context,
        pushPayload: Map<String, String>,
        isFromPullRoute: Boolean = false
    ) {
        // The bundle is built before routing so both the in-app and push branches receive the same
        // converted payload.
        val payloadBundle = Util.convertMapToBundle(pushPayload)
        Logger.v("handlePushPayload(): Recieved bundle $payloadBundle")
        // In-app detection reads the original map, not the bundle; in-app payloads never reach the
        // wait-and-process path.
        if (HydraPushApi.getInstance().isInAppPayload(pushPayload)) {
            Logger.v("handlePushPayload(): Recieved bundle for IN APP $payloadBundle")
            InAppManager.passInAppPayload(context, payloadBundle)
        } else {
            Logger.v("handlePushPayload(): Recieved bundle for Push $payloadBundle")
            handlePushPayload(context, payloadBundle, isFromPullRoute)
        }
    }

    /**
     * Creates notification channels for Android Oreo and above.
     * Uses only the default channel for all notification types.
     * 
     * @param context The application context
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createHydraChannels(context: Context) {
        try {
            Logger.d("createHydraChannels() : Starting notification channel creation")
            // Vibration on, default sound kept; this id must match the one checked in
            // cancelAllNotifications.
            createChannelIfRequired(context, "hydra_default_channel", "General",true,false)
            Logger.d("createHydraChannels() : Notification channel creation completed")
        } catch (e: Exception) {
            Logger.e("createHydraChannels() failed with exception ${e.message}")
        }
    }

    @RequiresApi(26)
    private fun createChannelIfRequired(
        context: Context,
        channelId: String,
        channelName: String,
        isVibrationEnabled: Boolean,
        shouldDisableSound: Boolean
    ) {
        // Runtime guard alongside the annotation, so calls on older devices log and return instead
        // of touching channel APIs.
        if (BuildConfigUtil.getVersionSDKInt() >= Build.VERSION_CODES.O) {
            // An existing channel is never recreated, so changes to its settings here do not reach
            // devices that already have it.
            if(!isNotificationChannelExists(context, channelId)){
                Logger.d("createChannelIfRequired() : Creating new channel $channelId")
                createChannel(context, channelId, channelName,isVibrationEnabled, shouldDisableSound)
            } else {
                Logger.d("createChannelIfRequired() : Channel $channelId already exists")
            }
        } else {
            Logger.d("createChannelIfRequired() : SDK version < O, skipping channel creation")
        }
    }

    /**
     * Create a new notification channel with the given parameters
     */
    @VisibleForTesting
    @RequiresApi(26)
    fun createChannel(
        context: Context,
        channelId: String,
        channelName: String,
        isVibrationEnabled: Boolean,
        shouldDisableSound: Boolean,
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_HIGH lets notifications appear as heads-up alerts.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        
        channel.enableVibration(isVibrationEnabled)
        channel.enableLights(true)
        channel.setShowBadge(true)

        // Passing null sound and attributes makes the channel silent; otherwise the system default
        // sound stays.
        if(shouldDisableSound){
            //disable default sound
            channel.setSound(null, null)
        }

        notificationManager.createNotificationChannel(channel)
        Logger.d("createChannel() : Created channel $channelId with IMPORTANCE_HIGH")
    }

    /**
     * Check if a notification channel exists
     */
    @RequiresApi(26)
    @VisibleForTesting
    fun isNotificationChannelExists(context: Context, channelId: String?): Boolean {
        if (BuildConfigUtil.getVersionSDKInt() < Build.VERSION_CODES.O) {
            // Below O there are no channels, so reporting true lets callers go ahead without a
            // channel check.
            return true
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.getNotificationChannel(channelId) != null
    }

    /**
     * Set up notification channels based on SDK version
     * @param context The application context
     */
    @RequiresApi(26)
    fun setUpNotificationChannels(context: Context) {
        // Permission handling runs first, before either branch decides whether to create channels.
        PermissionHandler.handlePermission(PermissionHandler.hasPushPermissions(context),context)
        // Before TIRAMISU, posting notifications needs no runtime permission, so the channel is
        // always created.
        if (BuildConfigUtil.getVersionSDKInt() < Build.VERSION_CODES.TIRAMISU) {
            createHydraChannels(context)
        } else if (PermissionHandler.hasPushPermissions(context)) {
            createHydraChannels(context)
        }
    }

    /**
     * For clearing all notification in case of user log out
     * @param context
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun cancelAllNotifications(context: Context) {
        try {
            //execute only if the channel already exists
            if (isNotificationChannelExists(context, "hydra_default_channel")) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
            }
        } catch (e: Exception) {
            Logger.e("Error in cancelAllNotifications: ${e.message}")
        }
    }

}
