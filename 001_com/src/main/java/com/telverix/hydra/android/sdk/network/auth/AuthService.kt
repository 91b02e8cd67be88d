package com.telverix.hydra.android.sdk.network.auth

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.client.HttpConnectionBuilder
import com.telverix.hydra.android.sdk.network.flow.ApiFlow
import com.telverix.hydra.android.sdk.network.flow.FlowRegistry
import com.telverix.hydra.android.sdk.utils.JsonParseHelper
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SignatureKeyHelper
import com.telverix.hydra.android.sdk.utils.XORCipher

import kotlin.text.Charsets

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

import unnamed.SecurityUtil

import javax.net.ssl.HttpsURLConnection

/**
 * Handles OAuth authentication and authorization state.
 *
 * Responsibilities:
 * - Manage authorization tokens
 * - Perform OAuth flows (client credentials)
 * - Determine if authorization is required for specific endpoints
 * - Provide a mutex for coordinating access to the authorization state
 *
 * Network connections are built by HttpConnectionBuilder.
 */
class AuthService(
    private val context: Context,
    private var config: HydraConfig,
    private val connectionBuilder: HttpConnectionBuilder
) {
    /**
     * The current authorization token, or null if not authenticated.
     */
    @VisibleForTesting
    var authorization: Authorization? = null
        private set

    /**
     * Mutex for thread-safe authorization state access.
     */
    private val authMutex = Mutex()

    /**
     * Update configuration when it changes.
     * This should be called when HydraConfig is updated.
     *
     * @param newConfig The new configuration to use
     */
    fun updateConfig(newConfig: HydraConfig)
    {
        // The connection builder must receive the same config so URLs and connections stay
        // consistent.
        config = newConfig
        connectionBuilder.updateConfig(newConfig)
    }

    /**
     * Check if authorization is required for a specific endpoint.
     * Only endpoints of the legacy flow require it.
     */
    fun isAuthorizationRequired(endpoint: EndPoint): Boolean {
        // The when covers every ApiFlow value, so adding a flow forces this mapping to be updated.
        return when (FlowRegistry.getFlowForEndpoint(endpoint)) {
            ApiFlow.LEGACY -> true
            ApiFlow.VISITOR -> false
            ApiFlow.VISITOR_OAUTH -> false
        }
    }

    /**
     * Check if authorization is required (no token present).
     *
     * @return true if without the authorization token
     */
    fun isAuthorizationRequired(): Boolean {
        // Only presence is checked; token expiry is not considered.
        return authorization == null
    }

    /** Clear stored OAuth authorization. */
    fun clearAuthorization() {
        authorization = null
    }

    /**
     * Get the authorization mutex for external synchronization.
     *
     * @return Mutex instance
     */
    fun getAuthMutex(): Mutex {
        // Callers lock this mutex around token checks and refreshes; the methods here do not lock
        // it themselves.
        return authMutex
    }

    /**
     * Perform OAuth authorization using client credentials.
     *
     * @param credentials ClientCredentialsResponse from the credential fetch
     * @param onSuccess Callback when authorization succeeds
     * @param onError Callback when authorization fails
     */
    suspend fun performOAuth(
        credentials: ClientCredentialsResponse,
        onSuccess: suspend () -> Unit,
        onError: suspend () -> Unit
    ) {
        var conn: HttpsURLConnection? = null
        try {
            val endPoint = getEndpointUrl(EndPoint.OAUTH)
            val reqBody = JSONObject().apply {
                put("client_secret", credentials.clientSecret)
                put("client_id", credentials.clientId)
                put("grant_type", "client_credentials")
            }
            conn = connectionBuilder.buildConnection(
                endpoint = endPoint,
                method = "POST",
                endpointType = EndPoint.OAUTH,
                body = reqBody.toString(),
                authToken = null
            )
            val code = conn.responseCode
            if (code == 200) {
                // The header must be read before the body stream is consumed and the connection
                // disconnected.
                val encKeyType = conn.getHeaderField("X-CAP-ENC-KEY-TYPE")
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A missing or blank X-CAP-ENC-KEY-TYPE header means the body is plain JSON.
                val data = if (encKeyType.isNullOrBlank()) {
                    body
                } else {
                    // When the header says the body is encrypted but decryption returns null, the
                    // raw body is used as is.
                    SecurityUtil.decrypt(body, XORCipher.getSecretKey()) ?: body
                }
                handleAuthSuccess(data)
                onSuccess()
            } else {
                // errorStream can be null; an empty string is logged in that case.
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                Logger.d(config.accountId, "Authentication Failed ($code): $err")
                onError()
            }
        } catch (e: Throwable) {
            Logger.i(config.accountId, e.message)
            onError()
        } finally {
            // Disconnect runs on every path so the connection is never left open.
            conn?.disconnect()
        }
    }

    /**
     * Fetch the client credentials for this application.
     * onSuccess receives the (decrypted) response body; onError receives the HTTP
     * response code (null when an exception occurred) and the error text.
     */
    suspend fun fetchClientCredentials(
        onSuccess: (String) -> Unit,
        onError: (Int?, String?) -> Unit
    ) {
        var conn: HttpsURLConnection? = null
        try {
            val endPoint = getEndpointUrl(EndPoint.CLIENT_CREDENTIALS)
            val reqBody = JSONObject().apply {
                put("account_id", config.accountId)
                put("bundle_identifier", config.packageName)
                // Only the first signature digest is sent; an empty signature list throws and goes
                // to onError.
                put("signature", "SHA256 - ${SignatureKeyHelper.getApplicationSignature(context).first()}")
                put("os_name", "android")
            }

            conn = connectionBuilder.buildConnection(
                endPoint,
                "POST",
                EndPoint.CLIENT_CREDENTIALS,
                reqBody.toString(),
                null
            )

            val responseCode = conn.responseCode

            if (responseCode == 200) {
                val encKeyType = conn.getHeaderField("X-CAP-ENC-KEY-TYPE")
                val jsonResponse = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                Logger.v("*************************************************************************")
                Logger.v("Http Success Response : \n ResponseCode : $responseCode")
                val decrypted = if (encKeyType.isNullOrBlank()) {
                    jsonResponse
                } else {
                    SecurityUtil.decrypt(jsonResponse, XORCipher.getSecretKey()) ?: jsonResponse
                }

                onSuccess(decrypted)
            } else {
                // Unlike performOAuth, a null errorStream throws here and is reported through the
                // catch block with a null response code.
                val errorResponse = conn.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                onError(responseCode, errorResponse)
            }
        } catch (e: Throwable) {
            Logger.e(config.accountId, e.message)
            onError(null, e.message)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Handle successful authorization response.
     * Updates authorization state with the new token.
     *
     * @param responseBody JSON response containing token
     */
    @VisibleForTesting
    fun handleAuthSuccess(responseBody: String) {
        authorization = JsonParseHelper.parseAuthJsonResponse(responseBody)
    }

    /**
     * Get the full endpoint URL for an endpoint enum.
     * Falls back to a default base URL when none is configured.
     *
     * @param endPoint The endpoint enum
     * @return Full endpoint URL as string
     */
    private fun getEndpointUrl(endPoint: EndPoint): String {
        val baseURL = config.baseURL ?: "https://api-gateway.example/crm-nightly-new/"
        return "${baseURL.trim().trimEnd('/')}/${endPoint.endPoint}"
    }
}
