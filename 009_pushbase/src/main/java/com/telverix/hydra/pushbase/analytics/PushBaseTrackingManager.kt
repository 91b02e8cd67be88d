/*
 * Turns push-notification lifecycle events (received, shown, clicked, dismissed, rejected,
 * ignored) into delivery-report events, and reports changes to the push permission as a user
 * update. Each log method builds an attribute map with getAttributes and hands it to
 * sendDLRWithFallback. That method creates a request id, writes an info log line through
 * sendPriorityDLRLog, and adds the id to the attributes. It then pushes through analyticsManager
 * if the app process is in the foreground; otherwise it schedules DLRWorkManager work. Stored
 * values (permission flag, customer id, visitor id, user state) come from SharedPrefsHelper, and
 * every read is guarded by isInitialized.
 */
package com.telverix.hydra.pushbase.analytics

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import com.telverix.hydra.android.sdk.UserUpdateType
import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.pushbase.dlr.DLRWorkManager
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Manager for handling push notification tracking and analytics
 */
class PushBaseTrackingManager(
        private val analyticsManager: AnalyticsManager?,
        private val context: Context
) {
    /**
     * Update push permission status
     */
    @SuppressLint("RestrictedApi")
    fun updatePermission(permission: Boolean) {
        // Returns before any read or write, so neither the stored flag nor the analytics update
        // changes while prefs are uninitialized.
        if (!SharedPrefsHelper.isInitialized()) {
            Logger.e("SharedPrefsHelper is not initialized, skipping permission update")
            return
        }

        // The default of false means a first call with false stores and sends nothing, while a
        // first call with true writes the flag and sends one update.
        val oldPushOpted = SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED", false)
        // Only real changes are reported; repeating the stored value is a no-op.
        val isUpdateRequired = permission != oldPushOpted

        if (isUpdateRequired) {
            // The stored value becomes the baseline for the next comparison, so it is written even
            // when analyticsManager is null.
            SharedPrefsHelper.write("PUSH_PERMISSION_GRANTED", permission)
            analyticsManager?.pushUserAutoUpdate(permission, UserUpdateType.PUSH_OPTED)
        }
    }

    /**
     * Log notification received event
     */
    fun logNotificationRecieved(payload: NotificationPayload) {
        // No result is passed, so getAttributes fills result with its default "SUCCESS".
        sendDLRWithFallback(
                payload = payload,
                eventName = "push_notification_received",
                dlrEventType = "NOTIFICATION_RECEIVED",
                attributes = getAttributes(payload = payload)
        )
    }

    /**
     * Log notification shown event
     */
    fun logNotificationShown(payload: NotificationPayload) {

        sendDLRWithFallback(
                payload = payload,
                eventName = "push_notification_view",
                dlrEventType = "NOTIFICATION_SHOWN",
                attributes = getAttributes(payload = payload)
        )
    }

    /**
     * Log notification click event
     */
    fun logNotificationClick(payload: NotificationPayload, cta: CTA? = null) {
        val eventType = "NOTIFICATION_CLICKED"

        // Calculate time_to_open
        val timeToOpen =
                try {
                    // createdAt is parsed as an ISO-8601 instant; a notification created 150
                    // seconds before the click gives timeToOpen 150.
                    val receivedTime = Instant.parse(payload.createdAt)
                    val currentTime = Clock.System.now()
                    val duration = currentTime - receivedTime
                    // Fractions of a second are dropped, and a createdAt later than the device
                    // clock gives a negative value.
                    duration.inWholeSeconds
                } catch (e: Exception) {
                    // On any parse failure timeToOpen is null, so getAttributes leaves
                    // time_to_open out of the map.
                    null // Invalid timestamp format
                }

        sendDLRWithFallback(
                payload = payload,
                eventName = "push_notification_click",
                dlrEventType = eventType,
                attributes =
                        getAttributes(
                                payload = payload,
                                result = "SUCCESS",
                                cta = cta,
                                timeToOpenSeconds = timeToOpen
                        )
        )
    }

    /**
     * Log notification dismissed event
     */
    fun logNotificationDismissed(payload: NotificationPayload) {

        sendDLRWithFallback(
                payload = payload,
                eventName = "push_notification_close",
                dlrEventType = "NOTIFICATION_DISMISSED",
                attributes = getAttributes(payload = payload)
        )
    }

    /**
     * Log notification rejected event
     */
    fun logNotificationRejected(payload: NotificationPayload, result: String) {

        // Skip the DLR event for PERMISSION_NOT_GRANTED if app is in foreground
        if (result == "PERMISSION_NOT_GRANTED" && isAppInForeground()) {
            // In this branch only the log line is written: no analytics event is pushed and no
            // work is scheduled, so this requestId appears in the log alone.
            Logger.d(
                    "DLR: Skipping permission rejection event - app in foreground with permission not granted"
            )
            // Still send priority log
            val requestId = java.util.UUID.randomUUID().toString()
            sendPriorityDLRLog(
                    payload,
                    "push_notification_rejected",
                    "NOTIFICATION_REJECTED",
                    requestId
            )
            return
        }

        // Any other result, or a PERMISSION_NOT_GRANTED while in the background, goes through the
        // normal dispatch with the result passed through.
        sendDLRWithFallback(
                payload = payload,
                eventName = "push_notification_rejected",
                dlrEventType = "NOTIFICATION_REJECTED",
                attributes =
                        getAttributes(
                                payload = payload,
                                result = result,
                        )
        )
    }

    /**
     * Log notification ignored event
     */
    fun logNotificationIgnored(payload: NotificationPayload, result: String = "") {

        // The default result here is an empty string, not the "SUCCESS" default that getAttributes
        // would otherwise use.
        sendDLRWithFallback(
                payload = payload,
                eventName = "push_notification_ignored",
                dlrEventType = "NOTIFICATION_IGNORED",
                attributes =
                        getAttributes(
                                payload = payload,
                                result = result,
                        )
        )
    }

    /**
     * Check if the app is currently in foreground
     */
    private fun isAppInForeground(): Boolean {
        // Any failure while querying the system service is caught below and counted as background.
        return try {
            val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list is treated as background, which sends the event through
            // WorkManager.
            val runningAppProcesses = activityManager.runningAppProcesses ?: return false
            val packageName = context.packageName
            // Only a foreground process whose name equals the package name counts, so the app's
            // other named processes do not make this true.
            runningAppProcesses.any {
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        it.processName == packageName
            }
        } catch (e: Exception) {
            Logger.e("PushBaseTrackingManager: Failed to check app state: ${e.message}")
            // Treating an unknown state as background routes the event through WorkManager instead
            // of a direct push.
            false // Assume background if we can't determine state
        }
    }

    /**
     * Send DLR with fallback: send directly in foreground, use WorkManager in background. Always
     * logs with high priority
     */
    private fun sendDLRWithFallback(
            payload: NotificationPayload,
            eventName: String,
            dlrEventType: String,
            attributes: Map<String, Any?>,
    ) {
        // The same id goes into the log line and the event attributes, so the two can be matched.
        val requestId = java.util.UUID.randomUUID().toString()
        // The log line is written before the foreground check, so it appears for every dispatch
        // whatever path the event takes.
        sendPriorityDLRLog(payload, eventName, dlrEventType, requestId)

        // Add requestId to attributes
        val enhancedAttributes = attributes.toMutableMap()
        // Written into a mutable copy, so the caller's map is unchanged; a requestId key already
        // in the attributes is overwritten.
        enhancedAttributes["requestId"] = requestId

        val isInForeground = isAppInForeground()
        if (isInForeground) {
            // Foreground: send immediately
            analyticsManager?.pushDLREvent(eventName, enhancedAttributes)
        } else {
            // Background/Killed: use WorkManager
            Logger.d("DLR: App in background/killed, using WorkManager for scope: ${payload.scope}")
            try {
                // Hands the event name and attributes to DLRWorkManager for sending outside the
                // foreground.
                DLRWorkManager.scheduleImmediateDLRWork(context, eventName, enhancedAttributes)
            } catch (e: Exception) {
                // If analyticsManager is null on this path, the event is logged as failed and then
                // dropped.
                Logger.e("DLR: WorkManager fallback failed: ${e.message}, trying immediate send")
                // Last resort: try immediate send anyway
                analyticsManager?.pushDLREvent(eventName, enhancedAttributes)
            }
        }
    }

    /** Send a priority DLR event log */
    private fun sendPriorityDLRLog(
            payload: NotificationPayload,
            eventName: String,
            dlrEventType: String,
            requestId: String
    ) {
        // Failures here are only logged, so the event dispatch that follows still runs.
        try {
            // The customer id falls back to an empty string when prefs are not initialized.
            val customerId = if (SharedPrefsHelper.isInitialized()) {
                SharedPrefsHelper.read("CUID", "")
            } else {
                ""
            }
            val scope = payload.scope
            // A null campaignId or senderId is shown as an empty string in the log line.
            val campaignId = payload.campaignId ?: ""
            val messageId = payload.messageId

            val dlrLogMessage = buildString {
                append("DLR_EVENT: $eventName | ")
                append("customerId: $customerId | ")
                append("scope: $scope | ")
                append("campaignId: $campaignId | ")
                append("requestId: $requestId | ")  // Add requestId to log
                append("messageId: $messageId | ")
                append("dlrEventType: $dlrEventType | ")
                append("gateway: ${payload.gateway.name} | ")
                append("senderId: ${payload.senderId ?: ""}")
            }
            Logger.i(dlrLogMessage)
        } catch (e: Exception) {
            Logger.e("Failed to send priority DLR log: ${e.message}")
        }
    }

    /**
     * Create notification attributes map
     */
    private fun getAttributes(
            payload: NotificationPayload,
            result: String = "SUCCESS",
            cta: CTA? = null,
            timeToOpenSeconds: Long? = null,
    ): Map<String, Any?> {
        // Some keys are always present (scope, senderId, messageId, gateway, ctaUrl,
        // notification_route, result, notification_id, cuid); title, time_to_open, campaignId,
        // variationId and visitor_id are added only when they have a value.
        val attributes: MutableMap<String, Any?> = mutableMapOf()
        attributes["scope"] = payload.scope
        attributes["senderId"] = payload.senderId ?: ""
        attributes["messageId"] = payload.messageId
        attributes["gateway"] = payload.gateway.name
        attributes["ctaUrl"] = cta?.action ?: ""
        // isFromPullRoute picks "pull", otherwise "push".
        attributes["notification_route"] = if (payload.isFromPullRoute) "pull" else "push"
        attributes["result"] = result
        // messageId is sent under both messageId and notification_id.
        attributes["notification_id"] = payload.messageId
        payload.notificationBody.title?.let { attributes["title"] = it }

        // Add time_to_open if provided
        timeToOpenSeconds?.let { attributes["time_to_open"] = it }
        attributes["cuid"] = payload.cuid
        // Blank or null campaign and variation ids are left out rather than sent as empty strings.
        payload.campaignId?.takeIf { it.isNotBlank() }?.let { attributes["campaignId"] = it }
        payload.variationId?.takeIf { it.isNotBlank() }?.let { attributes["variationId"] = it }

        // Both reads fall back to an empty string when prefs are not initialized, which keeps
        // visitor_id out.
        val visitorId = if (com.telverix.hydra.android.sdk.utils.SharedPrefsHelper.isInitialized()) {
            com.telverix.hydra.android.sdk.utils.SharedPrefsHelper.read("VISITOR_ID", "")
        } else {
            ""
        }
        val currentUserState = if (com.telverix.hydra.android.sdk.utils.SharedPrefsHelper.isInitialized()) {
            com.telverix.hydra.android.sdk.utils.SharedPrefsHelper.read("USER_STATE", "")
        } else {
            ""
        }
        // visitor_id is added only when the stored id is non-blank and the stored user state
        // equals the VISITOR enum name; any other state leaves it out.
        if (visitorId.isNotBlank() && currentUserState == com.telverix.hydra.android.sdk.state.UserState.VISITOR.name) {
            attributes["visitor_id"] = visitorId
        }
        return attributes
    }
}
