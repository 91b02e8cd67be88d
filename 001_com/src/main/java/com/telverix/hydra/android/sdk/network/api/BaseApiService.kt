package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base class for all API services.
 * Provides common functionality for HTTP operations.
 */
abstract class BaseApiService(protected val httpClient: HttpClient) {

    /**
     * Execute a simple HTTP request and return a NetworkResult.
     * Used by API service subclasses to make HTTP calls without waiting for a callback.
     */
    internal suspend fun executeSimpleRequest(
        endpoint: EndPoint,
        requestType: String,
        requestBody: String?,
        additionalHeaders: Map<String, String>? = null,
        queryParams: Map<String, String>? = null
    ): NetworkResult<String> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so subclasses can call it from any coroutine context; the
        // result is returned rather than delivered by callback.
        httpClient.executeRequest(endpoint, requestType, requestBody, additionalHeaders, queryParams)
    }
}
