/*
 * Pairs an event's external id with its outcome, defaulting to an empty id and a failed status.
 */
package com.telverix.hydra.anonymous.event.dto

data class EventStatus(val eventExternalId: String = "", val status: EventResponseStatus = EventResponseStatus())
