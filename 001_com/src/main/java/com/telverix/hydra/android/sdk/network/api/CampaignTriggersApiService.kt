/*
 * Checks authorization for the campaign triggers endpoint, then answers through callbacks instead
 * of a return value: a missing authorization goes to onError with the Unauthorized code, and
 * otherwise onSuccess receives an empty JSON object without any network call.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.auth.AuthService
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.ResponseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Service for campaign trigger API calls.
 * Currently answers with a mock empty response.
 */
class CampaignTriggersApiService(
    httpClient: HttpClient,
    private val authService: AuthService,
    private val config: HydraConfig
) : BaseApiService(httpClient) {

    /**
     * Both callbacks run on the IO dispatcher inside withContext, not on the caller's context.
     */
    suspend fun fetchTriggers(
        requestJson: JSONObject,
        onSuccess: (String) -> Unit,
        onError: (Int, String) -> Unit
    ) = withContext(Dispatchers.IO) {
        if (authService.isAuthorizationRequired(EndPoint.CAMPAIGN_TRIGGERS)){
            val authorization = authService.authorization
            // Only a null authorization stops the call; endpoints that need no authorization skip
            // this check entirely.
            if (authorization == null){
                onError(ResponseCode.StatusCode.Unauthorized.code, "User unauthorized")
                return@withContext
            }
        }
        try {
            Logger.d(config.accountId, "CampaignTriggersApiService: Using mock response")
            onSuccess("{}")
            return@withContext
        } catch (e: Exception) {
            // Failures report code 0, and a message-less exception becomes "Unknown error".
            Logger.e(config.accountId, e.message)
            onError(0, e.message ?: "Unknown error")
        }
    }
}
