package com.telverix.hydra.gamification.model

/**
 * Pairs a url with an embedId; neither field has a default.
 */
internal data class LoyaltyUrl(
    val url: String,
    val embedId: String
)
