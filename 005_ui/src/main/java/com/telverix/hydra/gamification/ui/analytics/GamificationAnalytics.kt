/*
 * Builds analytics events from entry point or web view data and delivers them through the flow
 * manager given to init. Both sendEntryPointEvent and sendWebViewEvent funnel into sendEvent,
 * which stamps each event with a fresh event ID, the shared session ID, a UTC timestamp, the
 * stored user ID and device details. Delivery runs on a background IO coroutine, while the host
 * callback is notified on the calling thread. The session ID stays the same for every event until
 * resetSession replaces it.
 */
package com.telverix.hydra.gamification.ui.analytics

import android.os.Build
import com.telverix.hydra.gamification.GamificationFlowManager
import com.telverix.hydra.gamification.model.AnalyticsEvent
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.model.PlatformDetails
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Centralised analytics sender. Call [init] with the flow manager first; events sent
 * before that are dropped. Example:
 * GamificationAnalytics.sendEntryPointEvent(ENTRY_POINT_LOAD, ep, screenName)
 */
object GamificationAnalytics {

    const val ENTRY_POINT_LOAD   = "ENTRY_POINT_LOAD"
    const val ENTRY_POINT_CLICK  = "ENTRY_POINT_CLICK"
    const val ENTRY_POINT_DISMISS = "ENTRY_POINT_DISMISS"
    const val PIP_ENTRY_POINT_LOAD    = "PIP_ENTRY_POINT_LOAD"
    const val PIP_ENTRY_POINT_CLICK   = "PIP_ENTRY_POINT_CLICK"
    const val PIP_ENTRY_POINT_DISMISS = "PIP_ENTRY_POINT_DISMISS"
    const val PIP_CTA_CLICK      = "PIP_CTA_CLICK"
    const val WEBVIEW_LOAD       = "WEBVIEW_LOAD"
    const val WEBVIEW_DISMISS    = "WEBVIEW_DISMISS"

    private var flowManager: GamificationFlowManager? = null
    /**
     * Generated once when the object is first initialised, then reused by every event until
     * resetSession.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    private val scope = CoroutineScope(Dispatchers.IO)

    fun init(flowManager: GamificationFlowManager) {
        this.flowManager = flowManager
    }

    fun resetSession() {
        sessionId = UUID.randomUUID().toString()
    }

    /**
     * @param screenName where the entry point was loaded/clicked/dismissed; sent as
     *   "entry_point_location", empty when null.
     */
    fun sendEntryPointEvent(
        eventName: String,
        entryPoint: EntryPointData,
        screenName: String? = null,
    ) {
        // Only the first content entry supplies the content ID and campaign ID; with no mobile
        // content the content ID is sent as an empty string and the campaign ID as null.
        val content = entryPoint.mobile?.content?.firstOrNull()
        val data = mutableMapOf<String, Any?>(
            "entry_point_id"        to entryPoint.id,
            "entry_point_location"  to (screenName ?: ""),
            "entry_point_name"      to (entryPoint.name ?: ""),
            "entry_point_container" to (entryPoint.mobile?.container?.type ?: ""),
            "entry_point_content"   to (content?.id ?: ""),
        )
        sendEvent(eventName = eventName, campaignId = content?.campaignId, data = data)
    }

    fun sendWebViewEvent(
        eventName: String,
        campaignId: String?,
        data: Map<String, Any?> = emptyMap(),
    ) {
        sendEvent(eventName = eventName, campaignId = campaignId, data = data)
    }

    fun sendEvent(
        eventName: String,
        campaignId: String?,
        data: Map<String, Any?>,
    ) {
        val fm = flowManager ?: return
        val platform = PlatformDetails(
            deviceType  = "${Build.MANUFACTURER} ${Build.MODEL}",
            os          = "ANDROID ${Build.VERSION.RELEASE}",
            appPlatform = "ANDROID",
            sdkVersion  = "1.0.0",
        )
        val event = AnalyticsEvent(
            eventId    = UUID.randomUUID().toString(),
            sessionId  = sessionId,
            campaignId = campaignId,
            eventName  = eventName,
            timestamp  = iso8601Now(),
            userId     = fm.getStoredUserId(),
            platformDetails = platform,
            entryPointData = data,
        )
        // Fire-and-forget: sendEvent returns before the send finishes, and any exception from the
        // send is caught inside the coroutine, so it never reaches the caller.
        scope.launch {
            try { fm.sendAnalyticsEvent(event) } catch (_: Exception) {}
        }
        // Runs straight after launching, whether or not the send later succeeds; it is skipped
        // when no callback is set.
        fm.callback?.onAnalyticsEvent(eventName, data)
    }

    private fun iso8601Now(): String {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared between threads; the literal 'Z' is correct only because the zone is forced
        // to UTC below.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
