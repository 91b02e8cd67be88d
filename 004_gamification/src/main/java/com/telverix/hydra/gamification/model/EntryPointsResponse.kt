package com.telverix.hydra.gamification.model

/**
 * Internal model for the entry-points response.
 */
data class EntryPointsResponse(
    val success: Boolean = false,
    val data: List<EntryPointData> = emptyList()
)
