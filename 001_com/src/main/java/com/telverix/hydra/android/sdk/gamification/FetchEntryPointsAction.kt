/*
 * Fetches entry points with one GET request that puts the write key in the path, adds query
 * parameters and auth headers, checks the response and parses the body with the manager's Gson.
 */
package com.telverix.hydra.android.sdk.gamification

import com.telverix.hydra.gamification.model.EntryPointsResponse

internal class FetchEntryPointsAction(
    private val campaignIds: String?,
    private val manager: GamificationNetworkManagerImpl
) {
    suspend operator fun invoke(): EntryPointsResponse {
        val params = mutableMapOf("consumer" to "MOBILE")
        // consumer is always MOBILE; campaignIds is added only when it is non-null.
        campaignIds?.let { params.put("campaignIds", it) }
        val url = manager.buildUrl("/entrypoints/v2/list/${manager.config.writeKey}", params)
        val response = manager.httpClient.execute(url, "GET", null, manager.authHeaders())
        manager.checkResponse(response, "fetchEntryPoints")
        return manager.gson.fromJson(response.body, EntryPointsResponse::class.java)
    }
}
