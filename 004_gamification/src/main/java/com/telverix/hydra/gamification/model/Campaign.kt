/*
 * Describes a campaign; only campaignId is required, and every other field defaults to null.
 */
package com.telverix.hydra.gamification.model

data class Campaign(
    val campaignId: String,

    val url: String? = null,

    val type:String? = null,

    val status:String? = null,

    val banner: CampaignBanner? = null
)
