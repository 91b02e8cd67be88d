/*
 * Holds one named event keyed by a reference id, with attributes that may be null.
 */
package com.telverix.hydra.anonymous.event.dto

data class DLREventItem(val name: String, val eventRefId: String, val eventDateTime: String, val attributes: Map<String, Any?>?)
