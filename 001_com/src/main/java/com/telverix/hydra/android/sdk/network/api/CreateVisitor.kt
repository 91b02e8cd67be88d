/*
 * Creates a visitor on the backend and returns the parsed VisitorResponse, or throws. The request
 * is serialized with the service's gson and posted to EndPoint.VISITOR_CREATE through
 * executeSimpleRequest. The resulting NetworkResult is split three ways: a response with a status
 * code, a request failure, or an SSL failure. All of this runs on Dispatchers.IO, so callers may
 * use any coroutine context.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import com.telverix.hydra.anonymous.visitor.dto.VisitorResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a new visitor identity entry on the Hydra backend.
 *
 * @param request The visitor creation request.
 * @return Visitor creation response.
 * @throws NonRetriableException on HTTP 4xx errors or SSL pinning failure.
 * @throws Exception on other non-2xx responses.
 */
internal suspend fun VisitorApiService.createVisitor(request: VisitorRequest): VisitorResponse {
    // The value of the when expression below becomes the function's return value, and every path
    // that does not yield a response leaves by throwing.
    return withContext(Dispatchers.IO) {
        Logger.d("VisitorApiService", "createVisitor: visitorExternalId=${request.visitorExternalId}")

        val requestBody = gson.toJson(request)
        val result = executeSimpleRequest(
            endpoint = EndPoint.VISITOR_CREATE,
            requestType = "POST",
            requestBody = requestBody,
            null
        )

        when (result) {
            is NetworkResult.Success -> {
                // Success only means a response arrived, so the status still decides the outcome:
                // 201 is parsed, 404 throws NonRetriableException(404) and 500 throws a plain
                // Exception.
                if (result.responseCode !in 200..299) {
                    Logger.e("VisitorApiService", "createVisitor: HTTP ${result.responseCode} - ${result.data}")
                    if (result.responseCode in 400..499) {
                        throw NonRetriableException(result.responseCode, "createVisitor failed: HTTP ${result.responseCode}")
                    }
                    throw Exception("createVisitor failed: HTTP ${result.responseCode}")
                }
                Logger.d("VisitorApiService", "createVisitor: success")
                gson.fromJson(result.data, VisitorResponse::class.java)
            }
            is NetworkResult.Error -> {
                Logger.e("VisitorApiService", "createVisitor: failed - ${result.exception.message}")
                throw result.exception
            }
            is NetworkResult.SslError -> {
                Logger.e("VisitorApiService", "createVisitor: SSL pinning failed - ${result.exception.message}")
                // The failure is recorded with SslCircuitBreaker before the throw, so it is
                // counted even though the caller only sees the exception.
                SslCircuitBreaker.recordFailure()
                // The SSL failure is thrown as a NonRetriableException with status 495, which puts
                // it in the same class as 4xx errors.
                throw NonRetriableException(495, "SSL pinning failed: ${result.exception.message}")
            }
        }
    }
}
