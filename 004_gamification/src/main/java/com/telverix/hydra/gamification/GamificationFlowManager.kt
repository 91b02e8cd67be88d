package com.telverix.hydra.gamification

import com.telverix.hydra.gamification.model.Campaign
import com.telverix.hydra.gamification.model.CampaignResponse
import com.telverix.hydra.gamification.model.UserStateResponse

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Selector that maps each campaign to its ID.
 */
private val initializeCampaignIds: (Campaign) -> CharSequence = { it.campaignId }

/**
 * Same selector as above, kept as a separate value.
 */
private val resyncCampaignIds: (Campaign) -> CharSequence = { it.campaignId }

// Loads campaigns and user state in parallel.
private suspend fun GamificationFlowManager.loadInitialState(): Pair<CampaignResponse, UserStateResponse> =
    coroutineScope {
        // Both requests start before either is awaited, so they run concurrently.
        val campaignsDeferred = async { networkManager.loadCampaigns() }
        val userStateDeferred = async { networkManager.fetchUserState() }
        // If either request throws, coroutineScope cancels the other and rethrows.
        campaignsDeferred.await() to userStateDeferred.await()
    }

/**
 * Refetches only user state; campaigns are not reloaded.
 */
private suspend fun GamificationFlowManager.fetchUserStateForResync(): UserStateResponse {
    return networkManager.fetchUserState()
}
