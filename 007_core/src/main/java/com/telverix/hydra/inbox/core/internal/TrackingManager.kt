/*
 * Turns inbox clicks and deletions into analytics DLR events that share one attribute map built
 * from the message. A null analytics manager makes both calls no-ops.
 */
package com.telverix.hydra.inbox.core.internal

import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.inbox.core.model.InboxMessage

class TrackingManager(private val analyticsManager: AnalyticsManager?) {
    fun logMessageClick(payload: InboxMessage) {
        analyticsManager?.pushDLREvent(
            "push_notification_click",
            getAttributes(payload)
        )
    }

    fun logMessageDeleted(payload: InboxMessage) {
        analyticsManager?.pushDLREvent(
            "push_notification_delete",
            getAttributes(payload)
        )
    }

    /**
     * result keeps its SUCCESS default in both shown callers. A null senderId is sent as an empty
     * string, and gateway is sent as its enum name.
     */
    private fun getAttributes(
        payload: InboxMessage,
        result: String = "SUCCESS"
    ): MutableMap<String, Any?> {
        return mutableMapOf(
            "scope" to payload.scope,
            "senderId" to (payload.senderId ?: ""),
            "messageId" to payload.messageId,
            "gateway" to payload.gateway.name,
            "result" to result
        )
    }
}
