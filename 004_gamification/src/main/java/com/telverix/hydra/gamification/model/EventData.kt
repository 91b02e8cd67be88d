package com.telverix.hydra.gamification.model

/**
 * Internal model for tracking gamification events.
 */
data class EventData(
    val eventId: String,
    val userId: String? = null,
    val timestamp: String,
    val eventName: String,
    val eventProperties: Map<String, Any?> = emptyMap()
)
