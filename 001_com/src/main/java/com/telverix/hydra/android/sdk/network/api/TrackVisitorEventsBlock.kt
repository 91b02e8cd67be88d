/*
 * Sends a batch of visitor events as a JSON POST and turns the network result into a parsed
 * EventResponse or an exception. The request goes through the service's toJsonMap and gson and is
 * sent by executeSimpleRequest to the visitor events endpoint. The result variant then decides the
 * outcome: HTTP 4xx codes and pinning failures become NonRetriableException, and other failures
 * become ordinary exceptions.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.BEEventRequest
import com.telverix.hydra.anonymous.event.dto.EventResponse

internal class TrackVisitorEventsBlock(
    private val request: BEEventRequest,
    private val service: VisitorApiService
) {
    private companion object {
        private const val TAG = "VisitorApiService"
    }

    suspend fun invoke(): EventResponse {
        Logger.d(TAG, "trackVisitorBEEvents: requestId=${request.requestId} events=${request.events.size}")
        val body = service.gson.toJson(service.toJsonMap(request))
        return when (val result = service.executeSimpleRequest(EndPoint.VISITOR_EVENTS, "POST", body, null)) {
            is NetworkResult.Success -> {
                // A Success result can still carry a non-2xx code, so this range check chooses
                // between parsing and throwing. For example, 404 throws NonRetriableException and
                // 503 throws a plain Exception.
                if (result.responseCode in 200..299) {
                    Logger.d(TAG, "trackVisitorBEEvents: success requestId=${request.requestId}")
                    service.gson.fromJson(result.data, EventResponse::class.java)
                } else {
                    Logger.e(TAG, "trackVisitorBEEvents: HTTP ${result.responseCode} requestId=${request.requestId} - ${result.data}")
                    if (result.responseCode in 400..499) {
                        throw NonRetriableException(result.responseCode, "trackVisitorBEEvents failed: HTTP ${result.responseCode}")
                    } else {
                        throw Exception("trackVisitorBEEvents failed: HTTP ${result.responseCode}")
                    }
                }
            }
            is NetworkResult.Error -> {
                Logger.e(TAG, "trackVisitorBEEvents: failed - ${result.exception.message}")
                // The transport exception is rethrown unchanged, so callers receive the original
                // cause.
                throw result.exception
            }
            is NetworkResult.SslError -> {
                Logger.e(TAG, "trackVisitorBEEvents: SSL pinning failed - ${result.exception.message}")
                // The failure is recorded in the shared SslCircuitBreaker before throwing, with
                // the fixed code 495.
                SslCircuitBreaker.recordFailure()
                throw NonRetriableException(495, "SSL pinning failed: ${result.exception.message}")
            }
        }
    }
}
