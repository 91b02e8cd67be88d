/*
 * Sends a batch of DLR events to EndPoint.VISITOR_DLR_EVENTS and returns the parsed EventResponse,
 * or throws. Unlike createVisitor and mergeVisitorProfile, the request is first passed through
 * toJsonMap and only then serialized by gson. Statuses, request failures and SSL failures follow
 * the same three-way handling as the other visitor calls, and all work runs on Dispatchers.IO.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.DLREventRequest
import com.telverix.hydra.anonymous.event.dto.EventResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tracks DLR events against the visitor identity.
 *
 * @param request The DLR event request containing visitor identifier and event details.
 * @return Event response.
 * @throws NonRetriableException on HTTP 4xx errors or SSL pinning failure.
 * @throws Exception on other non-2xx responses.
 */
internal suspend fun VisitorApiService.trackDLREvents(request: DLREventRequest): EventResponse {
    return withContext(Dispatchers.IO) {
        // request.events must be a non-null collection, because its size is read for logging
        // before anything is sent.
        Logger.d("VisitorApiService", "trackVisitorDLREvents: requestId=${request.requestId} events=${request.events.size}")

        // gson serializes the map returned by toJsonMap, not the DLREventRequest object, so the
        // JSON sent follows that map's keys.
        val requestBody = gson.toJson(toJsonMap(request))
        val result = executeSimpleRequest(
            endpoint = EndPoint.VISITOR_DLR_EVENTS,
            requestType = "POST",
            requestBody = requestBody,
            null
        )

        when (result) {
            is NetworkResult.Success -> {
                // For example, 200 is parsed, 422 throws NonRetriableException(422) and 502 throws
                // a plain Exception.
                if (result.responseCode !in 200..299) {
                    // requestId appears in the error and success logs, so a failed batch can be
                    // matched to its request.
                    Logger.e("VisitorApiService", "trackVisitorDLREvents: HTTP ${result.responseCode} requestId=${request.requestId} - ${result.data}")
                    if (result.responseCode in 400..499) {
                        throw NonRetriableException(result.responseCode, "trackVisitorDLREvents failed: HTTP ${result.responseCode}")
                    }
                    throw Exception("trackVisitorDLREvents failed: HTTP ${result.responseCode}")
                }
                Logger.d("VisitorApiService", "trackVisitorDLREvents: success requestId=${request.requestId}")
                gson.fromJson(result.data, EventResponse::class.java)
            }
            is NetworkResult.Error -> {
                Logger.e("VisitorApiService", "trackVisitorDLREvents: failed - ${result.exception.message}")
                throw result.exception
            }
            is NetworkResult.SslError -> {
                Logger.e("VisitorApiService", "trackVisitorDLREvents: SSL pinning failed - ${result.exception.message}")
                // The failure is recorded with SslCircuitBreaker before the throw, and the
                // exception carries status 495.
                SslCircuitBreaker.recordFailure()
                throw NonRetriableException(495, "SSL pinning failed: ${result.exception.message}")
            }
        }
    }
}
