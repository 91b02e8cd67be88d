/*
 * Holds optional visual settings, with colors as strings and sizes as doubles; every field
 * defaults to null, so an instance can name only the values it sets.
 */
package com.telverix.hydra.gamification.model

/**
 * Being a data class, it gets value equality and copy(), and no color format or size range is
 * checked here.
 */
data class NativeStyle(
    // Colors
    val brandColor: String? = null,
    val backgroundColor: String? = null,
    val titleColor: String? = null,
    val bodyColor: String? = null,
    val progressTrackColor: String? = null,
    val progressFillColor: String? = null,
    val progressInProgressColor: String? = null,
    val ctaBackgroundColor: String? = null,
    val ctaTextColor: String? = null,
    val completedStepColor: String? = null,
    val lockedStepColor: String? = null,
    val currentStepColor: String? = null,
    // Sizes
    val cornerRadius: Double? = null,
    val progressBarHeight: Double? = null,
    val stepIconSize: Double? = null,
    val titleFontSize: Double? = null,
    val bodyFontSize: Double? = null,
    val badgeFontSize: Double? = null,
    val ctaBorderRadius: Double? = null,
)
