package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.dto.ConfigData
import com.telverix.hydra.android.sdk.network.dto.ConfigResponse
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.anonymous.NonRetriableException
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for fetching SDK configuration from the gateway.
 *
 * Throws NonRetriableException when the gateway returns a 4xx response
 * or when SSL pinning fails.
 */
class ConfigApiService(
    httpClient: HttpClient,
    private val config: HydraConfig
) : BaseApiService(httpClient) {

    /**
     * Fetches SDK configuration from the gateway.
     *
     * @return [ConfigData] on success
     * @throws NonRetriableException for permanent failures (4xx responses, SSL pinning errors)
     * @throws Exception for network errors and parsing failures (caller may retry)
     */
    suspend fun fetchConfig(): ConfigData = withContext(Dispatchers.IO) {
        when (val result = executeSimpleRequest(EndPoint.SDK_CONFIG, "GET", null, null)) {
            is NetworkResult.Success -> {
                // A 4xx still arrives as Success, so it is turned into a non-retriable failure
                // here before parsing.
                if (result.responseCode in 400..499) {
                    throw NonRetriableException(
                        result.responseCode,
                        "Config fetch failed: HTTP ${result.responseCode}"
                    )
                }
                // Parse failures from Gson propagate as ordinary exceptions, which callers may
                // retry.
                val response = Gson().fromJson(result.data, ConfigResponse::class.java)
                // A body without data is treated as a retriable error rather than an empty config.
                response.data ?: throw Exception("Config response data is null")
            }
            is NetworkResult.SslError -> {
                // Every pinning failure counts toward the shared circuit breaker, which any
                // success resets.
                SslCircuitBreaker.recordFailure()
                // 495 is the status used to tag pinning failures so they are not retried.
                throw NonRetriableException(495, "SSL pinning failed: ${result.exception.message}")
            }
            is NetworkResult.Error -> throw result.exception
        }
    }
}
