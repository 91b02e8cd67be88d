/*
 * Bundles a request id, a system data map, a list of events, a visitor and an optional user.
 */
package com.telverix.hydra.anonymous.event.dto

data class DLREventRequest(val requestId: String, val systemData: Map<String, Any?>, val events: List<DLREventItem>,
                           val visitor: Identifier, val user: Identifier?)
