/*
 * Describes one analytics event as an immutable value with required identifiers, name and
 * timestamp.
 */
package com.telverix.hydra.gamification.model

/**
 * Fields left unset default: analyticsVersion to "4.0.0", type to "track", the rest to null.
 */
data class AnalyticsEvent(
    val eventId: String,

    val sessionId: String,

    val analyticsVersion: String = "4.0.0",

    val campaignId: String? = null,

    val eventName: String,

    val type: String = "track",

    val timestamp: String,

    val userId: String? = null,

    val platformDetails: PlatformDetails? = null,

    val entryPointData: Map<String, Any?>? = null
)
