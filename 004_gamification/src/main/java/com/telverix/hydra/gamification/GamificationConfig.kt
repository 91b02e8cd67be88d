/*
 * Holds the write key (sent on register and entry-point fetches) and three base URLs.
 */
package com.telverix.hydra.gamification

data class GamificationConfig(
    val writeKey: String,
    val baseUrl: String,
    val eventsBaseUrl: String,
    val streamBaseUrl: String
)
