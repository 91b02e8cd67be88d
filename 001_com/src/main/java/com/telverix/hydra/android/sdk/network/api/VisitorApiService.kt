/*
 * Sends visitor requests to the backend through the HttpClient held by BaseApiService, running
 * each call on Dispatchers.IO. updateVisitorProfile turns a VisitorRequest into JSON with the
 * shared Gson instance, sends it as a PUT with the visitor named in query parameters, and then
 * turns the NetworkResult into either a parsed VisitorResponse or a thrown exception.
 * trackVisitorEvents hands its request to TrackVisitorEventsBlock together with this service
 * instance. The toJsonMap overloads flatten each of the three event request kinds into nested maps
 * of plain keys and values.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.BEEventRequest
import com.telverix.hydra.anonymous.event.dto.DLREventRequest
import com.telverix.hydra.anonymous.event.dto.EventResponse
import com.telverix.hydra.anonymous.event.dto.UserEventRequest
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import com.telverix.hydra.anonymous.merge.dto.MergeResponse
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import com.telverix.hydra.anonymous.visitor.dto.VisitorResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * API service for visitor operations using centralized HttpClient with SSL pinning
 * Handles: visitor creation, event tracking
 */
class VisitorApiService(
    httpClient: HttpClient,
    private val config: HydraConfig
) : BaseApiService(httpClient) {

    /**
     * TAG is the tag on every Logger.e line this service writes.
     */
    companion object {
        private const val TAG = "VisitorApiService"
    }

    // Gson instance for local serialization/deserialization
    internal val gson = Gson()

    // ========================================
    // VISITOR ENDPOINTS
    // ========================================

    /**
     * Update visitor profile by visitorExternalId.
     * The visitor is identified through query parameters.
     *
     * @param visitorExternalId The visitor's external ID
     * @param request VisitorRequest with identifierName, identifierValue, and attributes
     * @return VisitorResponse with full visitor profile
     */
    suspend fun updateVisitorProfile(
        visitorExternalId: String,
        request: VisitorRequest
    ): VisitorResponse = withContext(Dispatchers.IO) {
        // Only the request body is serialized here, because the visitor's identity travels in the
        // query parameters rather than in the JSON.
        val requestBody = gson.toJson(request)
        // The identifier type is always the literal visitorExternalId, so a call with "v-1" sends
        // identifierType=visitorExternalId and identifierValue=v-1.
        val queryParams = mapOf(
            "identifierType" to "visitorExternalId",
            "identifierValue" to visitorExternalId
        )

        val result = executeSimpleRequest(
            endpoint = EndPoint.VISITOR_UPDATE,
            requestType = "PUT",
            requestBody = requestBody,
            queryParams = queryParams
        )

        // The when is the value of withContext, so each branch either produces the VisitorResponse
        // or throws.
        when (result) {
            is NetworkResult.Success -> {
                // A Success result can still carry a non-2xx code, so only codes 200 through 299
                // are parsed as a VisitorResponse.
                if (result.responseCode in 200..299) {
                    gson.fromJson(result.data, VisitorResponse::class.java)
                } else {
                    // A 404 maps to NonRetriableException carrying code 404, while a 500 or any
                    // other code outside 200..499 maps to a plain Exception, so callers can tell
                    // the two apart by type.
                    val exception = when {
                        result.responseCode in 400..499 -> {
                            Logger.e(TAG, "updateVisitorProfile: HTTP ${result.responseCode} - ${result.data}")
                            NonRetriableException(
                                result.responseCode,
                                "updateVisitorProfile failed: HTTP ${result.responseCode}"
                            )
                        }

                        else -> {
                            Logger.e(TAG, "updateVisitorProfile: HTTP ${result.responseCode} - ${result.data}")
                            Exception("updateVisitorProfile failed: HTTP ${result.responseCode}")
                        }
                    }
                    // The response body is logged but not included in the thrown message, which
                    // carries only the HTTP code.
                    throw exception
                }
            }

            is NetworkResult.Error -> throw result.exception
            is NetworkResult.SslError -> {
                // An SSL pinning failure is logged and counted in SslCircuitBreaker before the
                // throw, so every such failure reaches the breaker.
                Logger.e(TAG, "updateVisitorProfile: SSL pinning failed - ${result.exception.message}")
                SslCircuitBreaker.recordFailure()
                // The code 495 is set by hand, since no HTTP response code exists for a pinning
                // failure.
                throw NonRetriableException(
                    responseCode = 495,
                    message = "SSL pinning failed: ${result.exception.message}"
                )
            }
        }
    }

    // ========================================
    // EVENT TRACKING ENDPOINTS
    // ========================================

    /**
     * Track visitor events
     */
    suspend fun trackVisitorEvents(request: BEEventRequest): EventResponse =
        withContext(Dispatchers.IO) {
            // The block receives this service instance and runs inside the IO context set up by
            // withContext.
            TrackVisitorEventsBlock(request, this@VisitorApiService).invoke()
        }

    /**
     * For a BEEventRequest the "user" entry is null when request.user is null, while "visitor" is
     * always present; "request_id" is the only snake_case key.
     */
    internal fun toJsonMap(request: BEEventRequest): Map<String, Any?> = mapOf(
        "request_id" to request.requestId,
        "context" to request.context,
        "events" to request.events.map { evt ->
            mapOf(
                "name" to evt.name,
                "eventExternalId" to evt.eventExternalId,
                "eventDateTime" to evt.eventDateTime,
                "attributes" to evt.attributes
            )
        },
        "visitor" to mapOf(
            "identifierName" to request.visitor.identifierName,
            "identifierValue" to request.visitor.identifierValue
        ),
        "user" to request.user?.let {
            mapOf(
                "identifierName" to it.identifierName,
                "identifierValue" to it.identifierValue
            )
        }
    )

    /**
     * For a DLREventRequest the map uses "system_data" instead of "context", and each event
     * carries "eventRefId" instead of "eventExternalId".
     */
    internal fun toJsonMap(request: DLREventRequest): Map<String, Any?> = mapOf(
        "request_id" to request.requestId,
        "system_data" to request.systemData,
        "events" to request.events.map { evt ->
            mapOf(
                "name" to evt.name,
                "eventRefId" to evt.eventRefId,
                "eventDateTime" to evt.eventDateTime,
                "attributes" to evt.attributes
            )
        },
        "visitor" to mapOf(
            "identifierName" to request.visitor.identifierName,
            "identifierValue" to request.visitor.identifierValue
        ),
        "user" to request.user?.let {
            mapOf(
                "identifierName" to it.identifierName,
                "identifierValue" to it.identifierValue
            )
        }
    )

    /**
     * For a UserEventRequest, filterNotNull drops null events, so a list of three entries with one
     * null maps to two; "user" is always a map here because request.user is read without a null
     * check.
     */
    internal fun toJsonMap(request: UserEventRequest): Map<String, Any?> = mapOf(
        "request_id" to request.requestId,
        "context" to request.context,
        "events" to request.events.filterNotNull().map { evt ->
            mapOf(
                "name" to evt.name,
                "eventExternalId" to evt.eventExternalId,
                "eventDateTime" to evt.eventDateTime,
                "attributes" to evt.attributes
            )
        },
        "visitor" to mapOf(
            "identifierName" to request.visitor.identifierName,
            "identifierValue" to request.visitor.identifierValue
        ),
        "user" to mapOf(
            "identifierName" to request.user.identifierName,
            "identifierValue" to request.user.identifierValue
        )
    )


}
