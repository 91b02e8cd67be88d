package com.telverix.hydra.gamification.model

/**
 * Internal model representing the mobile configuration: container, conditions,
 * content items and the screens it is displayed on.
 */
data class MobileConfig(
    val container: ContainerConfig? = null,
    val conditions: ConditionsConfig? = null,
    val content: List<ContentItem> = emptyList(),
    val displayScreen: List<String> = emptyList()
)
