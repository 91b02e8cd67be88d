/*
 * Sends a batch of user events to EndPoint.VISITOR_USER_EVENTS and returns the parsed
 * EventResponse, or throws. As in trackDLREvents, the request goes through toJsonMap before gson
 * serializes it. The response is then handled three ways: 2xx responses are parsed, 4xx and SSL
 * failures become NonRetriableException, and other statuses or request failures propagate as
 * exceptions. All work runs on Dispatchers.IO.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.EventResponse
import com.telverix.hydra.anonymous.event.dto.UserEventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tracks user events against the visitor identity.
 *
 * @param request The user event request containing user identifier and event details.
 * @return Event response.
 * @throws NonRetriableException on HTTP 4xx errors or SSL pinning failure.
 * @throws Exception on other non-2xx responses.
 */
internal suspend fun VisitorApiService.trackUserEvents(request: UserEventRequest): EventResponse {
    return withContext(Dispatchers.IO) {
        // The debug line reads request.events and request.user.identifierValue, so both must be
        // present before the request is built.
        Logger.d("VisitorApiService", "trackVisitorUserEvents: requestId=${request.requestId} events=${request.events.size} cuid=${request.user.identifierValue}")

        // The map from toJsonMap is what gets serialized, so the JSON body follows its keys rather
        // than the fields of UserEventRequest.
        val requestBody = gson.toJson(toJsonMap(request))
        val result = executeSimpleRequest(
            endpoint = EndPoint.VISITOR_USER_EVENTS,
            requestType = "POST",
            requestBody = requestBody,
            null
        )

        when (result) {
            is NetworkResult.Success -> {
                // For example, 204 is parsed, 401 throws NonRetriableException(401) and 500 throws
                // a plain Exception.
                if (result.responseCode !in 200..299) {
                    Logger.e("VisitorApiService", "trackVisitorUserEvents: HTTP ${result.responseCode} requestId=${request.requestId} - ${result.data}")
                    if (result.responseCode in 400..499) {
                        throw NonRetriableException(result.responseCode, "trackVisitorUserEvents failed: HTTP ${result.responseCode}")
                    }
                    throw Exception("trackVisitorUserEvents failed: HTTP ${result.responseCode}")
                }
                Logger.d("VisitorApiService", "trackVisitorUserEvents: success requestId=${request.requestId}")
                gson.fromJson(result.data, EventResponse::class.java)
            }
            is NetworkResult.Error -> {
                Logger.e("VisitorApiService", "trackVisitorUserEvents: failed - ${result.exception.message}")
                // The exception from the NetworkResult is rethrown unchanged, so callers see the
                // original type and message.
                throw result.exception
            }
            is NetworkResult.SslError -> {
                Logger.e("VisitorApiService", "trackVisitorUserEvents: SSL pinning failed - ${result.exception.message}")
                // The SSL failure is recorded with SslCircuitBreaker first, then thrown as
                // non-retriable with status 495.
                SslCircuitBreaker.recordFailure()
                throw NonRetriableException(495, "SSL pinning failed: ${result.exception.message}")
            }
        }
    }
}
