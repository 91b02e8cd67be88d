/*
 * Declares the backend calls as suspend functions, so callers must invoke them from a coroutine.
 * Each fetch returns a response model, while the updates and event sends return nothing.
 */
package com.telverix.hydra.gamification.interfaces

import com.telverix.hydra.gamification.model.AnalyticsEvent
import com.telverix.hydra.gamification.model.CampaignResponse
import com.telverix.hydra.gamification.model.EntryPointsResponse
import com.telverix.hydra.gamification.model.EventData
import com.telverix.hydra.gamification.model.RegisterRequest
import com.telverix.hydra.gamification.model.RegisterResponse
import com.telverix.hydra.gamification.model.UserStateResponse
import com.telverix.hydra.gamification.model.UserStateUpdateRequest

/**
 * Communicates with the gamification backend.
 */
interface IGamificationNetworkManager {
    suspend fun register(request: RegisterRequest): RegisterResponse

    suspend fun loadCampaigns(): CampaignResponse

    /**
     * writeKey is required, but campaignIds is a nullable single String, so implementations must
     * handle its absence.
     */
    suspend fun fetchEntryPoints(writeKey: String, campaignIds: String?): EntryPointsResponse

    suspend fun fetchUserState(): UserStateResponse

    suspend fun updateUserState(request: UserStateUpdateRequest)

    suspend fun sendAnalyticsEvent(event: AnalyticsEvent)
    
    suspend fun sendCustomEvent(event: EventData)

    // Default no-op.
    fun resetRefreshState() {}
}
