/*
 * Bundles a request id, a context map, a list of events, a visitor and an optional user.
 */
package com.telverix.hydra.anonymous.event.dto

data class BEEventRequest(val requestId: String, val context: Map<String, Any?>, val events: List<BEEventItem>,
                          val visitor: Identifier, val user: Identifier?)
