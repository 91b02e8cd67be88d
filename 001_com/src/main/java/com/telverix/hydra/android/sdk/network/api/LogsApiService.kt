package com.telverix.hydra.android.sdk.network.api

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.utils.Logger
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * API service for uploading debug logs to the HYDRA logs endpoint
 * ([EndPoint.HYDRA_LOGS]) with a pre-built JSON body.
 *
 * @param httpClient The shared HTTP client
 * @param config The HYDRA SDK configuration
 */
internal class LogsApiService(
    httpClient: HttpClient,
    private val config: HydraConfig
) : BaseApiService(httpClient) {

    /**
     * Uploads debug logs to the HYDRA logs endpoint.
     *
     * Sends the request JSON through the shared [executeSimpleRequest]
     * pipeline and handles the response inline (logging success/failure).
     *
     * @param requestJson The pre-built logs request JSON
     */
    suspend fun uploadLogs(requestJson: JSONObject) {
        // Runs the parse and request on the IO dispatcher, so callers may invoke this from the
        // main thread.
        withContext(Dispatchers.IO) {
            try {
                val gson = Gson()
                // Round-trips the JSON through Gson before sending; any parse failure is caught
                // below and the upload is dropped silently.
                val jsonElement = JsonParser.parseString(requestJson.toString())
                val jsonString = gson.toJson(jsonElement)

                // Every result only gets logged here. Nothing is returned or retried, so a failed
                // upload is lost.
                when (val result = executeSimpleRequest(EndPoint.HYDRA_LOGS, "POST", jsonString, null)) {
                    is NetworkResult.Success -> logResponse(result.responseCode, result.data)
                    is NetworkResult.Error -> logResponse(0, result.exception.message ?: "")
                    is NetworkResult.SslError -> Logger.e("LogsApiService", "SSL pinning failed — skipping log upload")
                }

            } catch (e: OutOfMemoryError) {
                // Catching OutOfMemoryError stops a very large log body from crashing the host
                // app; the upload is then skipped.
                Logger.e(config.accountId, e.message)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Used for both success and error results. For errors the code is 0 and the text is the
     * exception message.
     */
    private fun logResponse(responseCode: Int, response: String) {
        Logger.w("*************************************************************************")
        Logger.d("Http Success Response : \n ResponseCode : $responseCode\n JsonResponse : $response")
    }
}
