/*
 * Posts a caller-built request body to the pull-notifications endpoint on the IO dispatcher and
 * reports the outcome through callbacks instead of a return value. The config is used only for its
 * account id, which serves as the log tag.
 */
package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PullNotificationsApiService(
    httpClient: HttpClient,
    private val config: HydraConfig
) : BaseApiService(httpClient) {

    suspend fun pullNotifications(
        requestBody: String,
        onSuccess: (String) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                // Exactly one callback runs per call: onSuccess with the raw body of a 2xx response,
                // or onError, with the status code and body of any other.
                when (val result = executeSimpleRequest(EndPoint.PULL_NOTIFICATIONS, "POST", requestBody, null)) {
                    is NetworkResult.Success ->
                        if (result.responseCode in 200..299) onSuccess(result.data) else onError(result.responseCode, result.data)
                    is NetworkResult.Error -> {
                        // Transport failures carry no HTTP status, so 0 is passed as the code,
                        // with the exception message, which may be null, as the body.
                        Logger.e(config.accountId, result.exception.message)
                        onError(0, result.exception.message)
                    }
                    is NetworkResult.SslError -> {
                        Logger.e(config.accountId, "SSL pinning failed — skipping pull notifications")
                        // Pinning failures are reported with code 495, so callers can tell them
                        // apart from transport errors, which use 0.
                        onError(495, "SSL pinning failed")
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown inside the block, including one thrown by a callback, is
                // logged and reported with code 0.
                Logger.e(config.accountId, e.message)
                onError(0, e.message)
            }
        }
    }
}
