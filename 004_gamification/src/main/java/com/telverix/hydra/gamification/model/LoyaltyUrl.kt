/*
 * Holds a URL string together with an embed id as one immutable value; unlike the other models
 * here, neither field has a default.
 */
package com.telverix.hydra.gamification.model

data class LoyaltyUrl(
    val url: String,
    val embedId: String
)
