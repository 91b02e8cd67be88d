/*
 * Holds a campaign banner's text, image and step progress counts.
 */
package com.telverix.hydra.gamification.model

/**
 * Counts default to zero and are not checked against each other.
 */
data class CampaignBanner(
    val title: String? = null,

    val body: String? = null,

    val imageUrl: String? = null,

    val totalSteps: Int = 0,

    val stepsCompleted: Int = 0,

    val stepsRemaining: Int = 0,

    val stepCompleted: Int = 0,

    val activityCount: Int = 0,

    val userCampaignStatus: String? = null

)
