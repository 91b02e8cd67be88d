/*
 * Immutable, all-optional display data for one widget step; every field defaults to null, so
 * callers may supply any subset.
 */
package com.telverix.hydra.gamification.model

data class WidgetState(
    val step: Int? = null,
    val state: String? = null,
    val headerImage: String? = null,
    val title: String? = null,
    val body: String? = null,
    val badgeTag: String? = null,
    val ctaText: String? = null,
    val ctaAction: WidgetCtaAction? = null,
    val progressMeter: ProgressMeter? = null,
    val progressBar: WidgetProgressBar? = null
)
