package com.telverix.hydra.android.sdk.network.client

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.auth.AuthService
import com.telverix.hydra.android.sdk.network.auth.VisitorAuthService
import com.telverix.hydra.android.sdk.network.dto.NetworkResult
import com.telverix.hydra.android.sdk.network.flow.ApiFlow
import com.telverix.hydra.android.sdk.network.flow.FlowRegistry
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.XORCipher
import unnamed.SecurityUtil
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * Sends one request to a Hydra endpoint. Every HTTP status comes back as [NetworkResult.Success]
 * with the response body (the error body for a non-2xx status); TLS and pin failures come back as
 * [NetworkResult.SslError], any other failure as [NetworkResult.Error].
 */
class HttpClient(
    private val connectionBuilder: HttpConnectionBuilder,
    private val authService: AuthService,
    private val visitorAuthService: VisitorAuthService,
    private var config: HydraConfig
) {
    /**
     * The builder is updated too, so the URL and the connection settings come from the same
     * config.
     */
    fun updateConfig(newConfig: HydraConfig) {
        config = newConfig
        connectionBuilder.updateConfig(newConfig)
    }

    internal fun executeRequest(
        endpoint: EndPoint,
        requestType: String,
        requestBody: String?,
        additionalHeaders: Map<String, String>?,
        queryParams: Map<String, String>?
    ): NetworkResult<String> {
        // Declared outside the try so that finally can disconnect even when a later step throws.
        var conn: HttpsURLConnection? = null
        return try {
            // Legacy endpoints carry the legacy OAuth token, visitor OAuth endpoints the visitor's.
            val token = when (FlowRegistry.getFlowForEndpoint(endpoint)) {
                ApiFlow.LEGACY -> authService.authorization
                ApiFlow.VISITOR_OAUTH -> visitorAuthService.authorization
                // Plain visitor endpoints send no token, so no authorization header goes out.
                ApiFlow.VISITOR -> null
            }
            conn = connectionBuilder.buildConnection(
                buildUrl(endpoint, queryParams), requestType, endpoint, requestBody, token, additionalHeaders
            )
            // Reading responseCode performs the request, so connection and TLS errors surface
            // here.
            val code = conn.responseCode
            val encKeyType = conn.getHeaderField("X-CAP-ENC-KEY-TYPE")
            // errorStream can be null when there is no body. The ?: "" below covers that case.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Decrypts only when the server sets the key-type header and the body is non-empty. If
            // decrypt returns null, the raw body is used.
            val data = if (encKeyType.isNullOrBlank() || body.isEmpty()) body
            else SecurityUtil.decrypt(body, XORCipher.getSecretKey()) ?: body
            Logger.i("Http Response : ${endpoint.endPoint} $code\n $data")
            // Non-2xx codes also land here, so callers must check the code themselves.
            NetworkResult.Success(code, data, conn.responseMessage ?: "")
        } catch (e: SSLException) {
            NetworkResult.SslError(e)
        } catch (e: Exception) {
            NetworkResult.Error(e)
        } finally {
            // Runs on every path, including after an exception.
            conn?.disconnect()
        }
    }

    /**
     * The base URL (or the built-in default), trimmed and without its trailing slash, then the
     * endpoint's path; root-URL endpoints take only the base's scheme, host and port.
     */
    private fun buildUrl(endpoint: EndPoint, queryParams: Map<String, String>?): String {
        // Used when baseURL is null or empty.
        val base = config.baseURL.takeIf { !it.isNullOrEmpty() } ?: DEFAULT_BASE_URL
        val root = if (endpoint.useRootUrl) {
            URL(base.trim()).let { URL(it.protocol, it.host, it.port, "").toString() }
        } else {
            base.trim().trimEnd('/')
        }
        // Form encoding turns a space into "+", so {"q": "a b"} gives q=a+b. Order follows the
        // map's iteration.
        val query = queryParams.orEmpty().entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        // With no parameters, no "?" is added.
        return "$root/${endpoint.endPoint}" + if (query.isEmpty()) "" else "?$query"
    }

    private companion object {
        const val DEFAULT_BASE_URL = "https://api.example/crm-nightly-new/"
    }
}
