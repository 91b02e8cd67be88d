package com.telverix.hydra.inbox.core.model

import org.json.JSONObject

/** One inbox row as the app sees it: the push's texts, image, main action and whole payload. */
data class InboxMessage(
    val scope: String,
    val accountId: String,
    val senderId: String?,
    val messageId: String,
    val gateway: GATEWAY,
    val textContent: TextContent,
    val primaryAction: Action?,
    val mediaContent: MediaContent?,
    var isRead: Boolean,
    val createdAt: String,
    val payload: JSONObject,
    val validity: String,
    var isExpanded: Boolean = false
)
