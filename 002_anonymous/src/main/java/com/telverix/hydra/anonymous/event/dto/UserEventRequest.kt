/*
 * Groups a request id, context map, visitor and user identifiers, and an event list whose entries
 * may be null.
 */
package com.telverix.hydra.anonymous.event.dto

data class UserEventRequest(
    val requestId: String,
    val context: Map<String, Any?>,
    val visitor: Identifier,
    val user: Identifier,
    val events: List<UserEventItem?>,
)
