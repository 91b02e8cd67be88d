/*
 * Bundles the three base URLs a region needs, matching the URL fields of GamificationConfig.
 */
package com.telverix.hydra.gamification

enum class GamificationRegion(
    val apiBaseUrl: String,
    val eventsBaseUrl: String,
    val streamBaseUrl: String
) {
    /**
     * IN uses unsuffixed hosts, while US and ME add their suffix to each subdomain.
     */
    IN(
        apiBaseUrl = "https://api.gamify.example",
        eventsBaseUrl = "https://events.gamify.example",
        streamBaseUrl = "https://stream.gamify.example"
    ),
    US(
        apiBaseUrl = "https://api-us.gamify.example",
        eventsBaseUrl = "https://events-us.gamify.example",
        streamBaseUrl = "https://stream-us.gamify.example"
    ),
    ME(
        apiBaseUrl = "https://api-me.gamify.example",
        eventsBaseUrl = "https://events-me.gamify.example",
        streamBaseUrl = "https://stream-me.gamify.example"
    )
}
