/*
 * Holds a nudge's display settings as an immutable value with a default for every field, so
 * callers can build one by naming only what they set, such as opacity, which defaults to 0.5.
 */
package com.telverix.hydra.gamification.ui.containers

/**
 * Nudge layout configuration.
 *
 * Pure data class -- no side effects, no I/O.
 */
data class NudgeConfiguration(
    val layout: String? = null,
    val url: String? = null,
    val campaignId: String? = null,
    val closeOnDeepLink: Boolean = false,
    val opacity: Double = 0.5,
    val absoluteHeight: Double = 0.0,
    val relativeHeight: Double = 0.0,
    val isHyperLink: Boolean = false
) {
    /**
     * Known values for the layout field, which is itself a nullable free-form string.
     */
    companion object {
        const val LAYOUT_FULL_DEFAULT = "full-default"
        const val LAYOUT_FULLSCREEN = "fullscreen"
        const val LAYOUT_BOTTOM_POPUP = "bottom-popup"
        const val LAYOUT_BOTTOM_DEFAULT = "bottom-default"
        const val LAYOUT_BOTTOM_SLIDER = "bottom-slider"
        const val LAYOUT_MIDDLE_POPUP = "middle-popup"
        const val LAYOUT_MIDDLE_DEFAULT = "middle-default"
    }
}
