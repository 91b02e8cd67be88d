/*
 * Describes a widget action as optional fields, each defaulting to null, so partial payloads still
 * construct.
 */
package com.telverix.hydra.gamification.model

data class ActionData(
    val type: String? = null,
    val url: String? = null,
    val shareText: String? = null,
    val shareImage: String? = null,
    val openLayout: String? = null,
    val absoluteHeight: Double? = null,
    val relativeHeight: Double? = null,
    val isHandledBySDK: Boolean? = null
)
