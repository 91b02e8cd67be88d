package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.auth.AuthService
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.network.response.NetworkResponseHandler
import com.telverix.hydra.android.sdk.utils.Logger
import org.json.JSONObject

/**
 * Service for events-related API calls.
 * Handles sending events to the server.
 */
class EventsApiService(
    httpClient: HttpClient,
    private val authService: AuthService,
    private val responseHandler: NetworkResponseHandler
) : BaseApiService(httpClient) {

    companion object {
        private const val TAG = "EventsApiService"
    }

    suspend fun sendEvents(requestJson: JSONObject): Boolean {
        when (val networkResult = executeSimpleRequest(
            endpoint = EndPoint.EVENTS,
            requestType = "POST",
            requestBody = requestJson.toString()
        )) {
            is NetworkResult.Success -> {
                val code = networkResult.responseCode
                val message = networkResult.data
                // Only 200 and 201 count as success; any other code, including another 2xx, goes
                // to handleFailure.
                if (code == 200 || code == 201) {
                    responseHandler.handleSuccess(code, message, true)
                    // Events the server did not answer for stay queued; the caller reads the next
                    // batch only when this one is cleared, and otherwise retries later.
                    return responseHandler.isRequestCleared(requestJson.getString("request_id"))
                } else {
                    // A rejected token is dropped, so the retry fetches a new one.
                    if (code == 401) authService.clearAuthorization()
                    // getString throws if the request JSON has no request_id, so every payload
                    // must carry one.
                    val requestId = requestJson.getString("request_id")
                    responseHandler.handleFailure(code, networkResult.responseMessage, message, requestId)
                }
            }
            is NetworkResult.SslError -> {
                Logger.e(TAG, "SSL pinning error — stopping retry, events will be retried on next app session")
                SslCircuitBreaker.recordFailure()
                // Returning true makes the caller treat the batch as finished so it is not retried
                // in this session.
                return true
            }
            is NetworkResult.Error -> {
            }
        }
        // Both a non-2xx response and a generic network error reach here and report false.
        return false
    }
}
