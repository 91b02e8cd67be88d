/*
 * Merges a visitor identity into a known user profile on the backend and returns the parsed
 * MergeResponse, or throws. The request is serialized with gson and posted to
 * EndPoint.VISITOR_MERGE, and its NetworkResult is handled the same way as in createVisitor. The
 * difference is that one specific 400 response is accepted as success, which makes a repeated
 * merge harmless. All work runs on Dispatchers.IO.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import com.telverix.hydra.anonymous.merge.dto.MergeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Merges a visitor identity with a known user profile.
 *
 * @param request The merge request containing user and visitor identifiers.
 * @return Merge response.
 * @throws NonRetriableException on HTTP 4xx errors or SSL pinning failure.
 * @throws Exception on other non-2xx responses.
 */
internal suspend fun VisitorApiService.mergeVisitorProfile(request: MergeRequest): MergeResponse {
    // Inside this block, return@withContext ends only the block. Its value still becomes the
    // function's result.
    return withContext(Dispatchers.IO) {
        Logger.d("VisitorApiService", "mergeVisitorProfile: visitorId=${request.visitor.identifierValue}")

        val requestBody = gson.toJson(request)
        val result = executeSimpleRequest(
            endpoint = EndPoint.VISITOR_MERGE,
            requestType = "POST",
            requestBody = requestBody,
            null
        )

        when (result) {
            is NetworkResult.Success -> {
                if (result.responseCode !in 200..299) {
                    // A 400 response carrying error 1429 means the visitor is already
                    // merged, so the desired state already exists; treat it as success.
                    val isAlreadyMerged = result.responseCode == 400 &&
                        result.data.contains("1429")
                    if (isAlreadyMerged) {
                        Logger.d("VisitorApiService", "mergeVisitorProfile: visitor already merged, treating as success")
                        // The error body itself is parsed as the MergeResponse, so callers receive
                        // whatever fields that body maps to rather than a normal success payload.
                        return@withContext gson.fromJson(result.data, MergeResponse::class.java)
                    }
                    Logger.e("VisitorApiService", "mergeVisitorProfile: HTTP ${result.responseCode} - ${result.data}")
                    // Statuses outside 400..499 that are not 2xx, such as 503, fall through to a
                    // plain Exception, which leaves them distinguishable from client errors.
                    if (result.responseCode in 400..499) {
                        throw NonRetriableException(result.responseCode, "mergeVisitorProfile failed: HTTP ${result.responseCode}")
                    }
                    throw Exception("mergeVisitorProfile failed: HTTP ${result.responseCode}")
                }
                Logger.d("VisitorApiService", "mergeVisitorProfile: success visitorId=${request.visitor.identifierValue}")
                gson.fromJson(result.data, MergeResponse::class.java)
            }
            is NetworkResult.Error -> {
                Logger.e("VisitorApiService", "mergeVisitorProfile: failed - ${result.exception.message}")
                throw result.exception
            }
            is NetworkResult.SslError -> {
                Logger.e("VisitorApiService", "mergeVisitorProfile: SSL pinning failed - ${result.exception.message}")
                // The failure is recorded with SslCircuitBreaker before throwing, and 495 marks it
                // as non-retriable in the same way as 4xx statuses.
                SslCircuitBreaker.recordFailure()
                throw NonRetriableException(495, "SSL pinning failed: ${result.exception.message}")
            }
        }
    }
}
