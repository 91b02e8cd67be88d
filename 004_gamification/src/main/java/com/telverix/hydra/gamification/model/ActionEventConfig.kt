package com.telverix.hydra.gamification.model

/**
 * Carries the analytics event name from BE config to SDK.
 */
data class ActionEventConfig(
    val eventName: String? = null
)
