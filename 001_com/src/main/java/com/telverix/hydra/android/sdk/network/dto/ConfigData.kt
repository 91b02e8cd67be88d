/*
 * Carries string config pairs and a visitor-tracking flag, defaulting to empty and false.
 */
package com.telverix.hydra.android.sdk.network.dto

data class ConfigData(
    val configs: Map<String, String> = emptyMap(),
    val visitorTrackingEnabled: Boolean = false
)
