/*
 * Describes one event by name, external id, date-time text and attributes whose values may be
 * null.
 */
package com.telverix.hydra.anonymous.event.dto

public data class UserEventItem(
    public val name: String,
    public val eventExternalId: String,
    public val eventDateTime: String,
    public val attributes: Map<String, Any?>,
)
