/*
 * Carries timing, scrolling, dragging, opacity and priority settings with nested show-count and
 * PIP configs; unset values are null or defaults.
 */
package com.telverix.hydra.gamification.model

data class ConditionsConfig(
    val delay: Int? = null,
    val autoScroll: Boolean = false,
    val autoScrollSpeed: Int = 0,
    val draggable: Boolean? = null,
    val backgroundOpacity: String? = null,
    val priority: Int = 0,
    val backendValidations: String? = null,
    val showCount: ShowCountConfig? = null,
    val pip: PIPConfig? = null
)
