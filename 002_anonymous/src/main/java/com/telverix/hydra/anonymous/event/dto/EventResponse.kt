/*
 * Response whose defaults give an unsuccessful status and no per-event results.
 */
package com.telverix.hydra.anonymous.event.dto

data class EventResponse(val status: EventResponseStatus = EventResponseStatus(), val events: List<EventStatus> = emptyList())
