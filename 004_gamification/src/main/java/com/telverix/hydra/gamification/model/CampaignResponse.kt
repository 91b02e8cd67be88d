/*
 * Groups an optional default URL with lists of campaigns and loyalty URLs.
 */
package com.telverix.hydra.gamification.model

data class CampaignResponse(
    val defaultUrl: String? = null,
    val campaigns: List<Campaign> = emptyList(),
    val loyaltyUrls: List<LoyaltyUrl> = emptyList()
)
