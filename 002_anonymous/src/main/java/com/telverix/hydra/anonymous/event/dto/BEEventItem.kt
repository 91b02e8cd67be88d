/*
 * Holds one named event whose attributes may be null rather than empty.
 */
package com.telverix.hydra.anonymous.event.dto

data class BEEventItem(val name: String, val eventExternalId: String, val eventDateTime: String, val attributes: Map<String, Any?>?)
