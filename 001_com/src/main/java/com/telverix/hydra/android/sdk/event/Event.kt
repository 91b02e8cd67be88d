/*
 * Holds one event's identifiers, category, name, creation time text and JSON attributes.
 */
package com.telverix.hydra.android.sdk.event

import org.json.JSONObject

data class Event(
    val cuid: String,
    val category: String,
    val name: String,
    val event_id: String,
    val created_at: String,
    val attributes: JSONObject
)
