/*
 * Keeps one event as plain strings: id, name, category, data, creation time and session id.
 */
package com.telverix.hydra.anonymous.event.dto

data class VisitorUserEvent(
    val eventId: String,
    val eventName: String,
    val eventCategory: String,
    val eventData: String,
    val createdAt: String,
    val sessionId: String,
)
