package com.telverix.hydra.android.sdk.network.auth

import android.content.Context
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.client.HttpConnectionBuilder
import com.telverix.hydra.android.sdk.utils.JsonParseHelper
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SignatureKeyHelper
import com.telverix.hydra.android.sdk.utils.XORCipher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import javax.net.ssl.HttpsURLConnection
import unnamed.SecurityUtil

/**
 * Handles the OAuth2 client-credentials handshake for visitors.
 *
 * How it works in plain terms:
 * 1. If authorization is already present, returns true without touching the network at all.
 * 2. Otherwise the caller takes [authMutex]; concurrent callers wait for it.
 * 3. Inside the lock, authorization is checked again, so a caller that waited returns true
 *    when the previous holder already obtained it.
 * 4. Each network step signals its outcome through callback lambdas.
 */
class VisitorAuthService(
    private val context: Context,
    private var config: HydraConfig,
    private val connectionBuilder: HttpConnectionBuilder
) {

    /**
     * The current authorization, or null when not yet authorized.
     */
    var authorization: Authorization? = null
        private set

    /**
     * Public so other code can serialize with the auth flow; withLock is not reentrant, so it must
     * not be held while calling performFullAuth.
     */
    val authMutex = Mutex()

    /**
     * Replaces the config snapshot used for every network call this service makes.
     */
    fun updateConfig(newConfig: HydraConfig) {
        // Later calls read config when they build the request body and URL, so a flow already in
        // progress may pick up the new values part way through.
        config = newConfig
    }

    /**
     * Clears authorization
     */
    fun clearAuthorization() {
        // No lock is taken; the next performFullAuth call will run the full handshake again.
        authorization = null
    }

    /**
     * Returns true when this service has not yet obtained an OAuth token.
     */
    fun isAuthorizationRequired(): Boolean = authorization == null

    /**
     * Runs the full OAuth flow: fetch client credentials → exchange for token.
     * Returns true when authorization was obtained (or was already present), false on failure.
     * A caller arriving while another one is in-flight waits for it to finish
     * and then returns true if it succeeded (detected inside the Mutex lock).
     */
    suspend fun performFullAuth(): Boolean {
        // Fast path without the lock: a non-null authorization returns true at once, so an already
        // authorized service never suspends on the mutex.
        if (authorization != null) {
            Logger.d(TAG, "performFullAuth: token already present, skipping thread=${Thread.currentThread().name}")
            return true
        }
        Logger.d(TAG, "performFullAuth: acquiring mutex thread=${Thread.currentThread().name}")
        // Waiting callers queue here; the second null check inside the lock lets them return true
        // without a second network round trip once the current holder has stored an authorization.
        return authMutex.withLock {
            if (authorization != null) {
                Logger.d(TAG, "performFullAuth: token set by another thread, skipping thread=${Thread.currentThread().name}")
                return@withLock true
            }
            Logger.d(TAG, "performFullAuth: starting auth thread=${Thread.currentThread().name}")
            performFullAuthInternal()
        }
    }

    // ------------------------------------------------------------------ //
    //  Internal step-by-step handlers — all called inside authMutex      //
    // ------------------------------------------------------------------ //

    private suspend fun performFullAuthInternal(): Boolean {
        // Credentials are captured by the success callback; a failed fetch leaves them null.
        val credentials = Ref.ObjectRef<Pair<String, String>?>()
        fetchClientCredentials(
            onSuccess = CaptureCredentials(credentials)::invoke,
            onError = LogCredentialsFailure()::invoke
        )
        // A failed or unparsable credentials fetch leaves credentials null, so the token step is
        // never attempted and the whole flow reports false.
        val (clientId, clientSecret) = credentials.element ?: return false
        val success = Ref.BooleanRef()
        // The callbacks run before performOAuth returns, so success is settled by the time it is
        // read below.
        performOAuth(clientId, clientSecret,
            onSuccess = MarkSuccess(success)::invoke,
            onError = LogOAuthFailure()::invoke
        )
        // False on any non-200 status, thrown exception or parse failure in the token step; errors
        // are never rethrown to the caller.
        return success.element
    }

    /**
     * POSTs to the authorize endpoint to fetch a client_id + client_secret
     * that are then exchanged for a token in the next step.
     */
    private suspend fun fetchClientCredentials(
        onSuccess: suspend (String, String) -> Unit,
        onError: suspend (Int?, String?) -> Unit
    ) {
        var httpsConn: HttpsURLConnection? = null
        try {
            val endPoint = getEndpointUrl(EndPoint.VISITOR_OAUTH_AUTHORIZE)
            val requestBody = JSONObject().apply {
                put("account_id", config.accountId)
                put("bundle_identifier", config.packageName)
                put("os_name", "android")
                // Only the first entry returned by getApplicationSignature is sent; an empty
                // result throws here and is reported through onError.
                put("signature", "SHA256 - ${SignatureKeyHelper.getApplicationSignature(context).first()}")
            }.toString()

            httpsConn = connectionBuilder.buildConnection(
                endpoint = endPoint,
                method = "POST",
                endpointType = EndPoint.VISITOR_OAUTH_AUTHORIZE,
                body = requestBody,
                authToken = null
            )

            val httpResponseCode: Int = httpsConn.responseCode
            // Any status other than exactly 200, including other 2xx codes, is treated as failure;
            // the error body may be null when the server sends none.
            if (httpResponseCode != HttpsURLConnection.HTTP_OK) {
                val errorBody = httpsConn.errorStream?.bufferedReader()?.use { it.readText() }
                Logger.i(
                    "Http Response : \n Response Api : ${EndPoint.VISITOR_OAUTH_AUTHORIZE.endPoint}" +
                            "\n Response Code : $httpResponseCode" +
                            "\n Response Body : $errorBody"
                )
                onError(httpResponseCode, errorBody)
                return
            }

            val encKeyType = httpsConn.getHeaderField("X-CAP-ENC-KEY-TYPE")
            val rawResponse = httpsConn.inputStream.bufferedReader().use { it.readText() }
            // The body is decrypted only when the server sends a non-blank X-CAP-ENC-KEY-TYPE
            // header; if decrypt returns null the raw text is parsed as is.
            val plainResponse = if (encKeyType.isNullOrBlank()) {
                rawResponse
            } else {
                SecurityUtil.decrypt(rawResponse, XORCipher.getSecretKey()) ?: rawResponse
            }
            // The body carries the client secret, so it is not written to the log.
            Logger.i(
                "Http Response : \n Response Api : ${EndPoint.VISITOR_OAUTH_AUTHORIZE.endPoint}" +
                        "\n Response Code : $httpResponseCode" +
                        "\n Response Body : [redacted]"
            )

            val credentials = JsonParseHelper.parseClientCredentialsJsonResponse(plainResponse)
            if (credentials != null) {
                onSuccess(credentials.clientId, credentials.clientSecret)
            } else {
                onError(null, "Failed to parse client credentials")
            }
        } catch (t: Throwable) {
            Logger.e(TAG, t.message)
            onError(null, t.message)
        } finally {
            // Runs on every path, including the early return after a non-200 status.
            httpsConn?.disconnect()
        }
    }

    /**
     * POSTs to the token endpoint to exchange the client credentials for a
     * token stored in [authorization].
     */
    private suspend fun performOAuth(
        clientId: String,
        clientSecret: String,
        onSuccess: suspend () -> Unit,
        onError: suspend () -> Unit
    ) {
        var httpsConn: HttpsURLConnection? = null
        try {
            val endPoint = getEndpointUrl(EndPoint.VISITOR_OAUTH_TOKEN)
            val requestBody = JSONObject().apply {
                put("client_id", clientId)
                put("client_secret", clientSecret)
                put("grant_type", "client_credentials")
            }.toString()

            httpsConn = connectionBuilder.buildConnection(
                endpoint = endPoint,
                method = "POST",
                endpointType = EndPoint.VISITOR_OAUTH_TOKEN,
                body = requestBody,
                authToken = null
            )

            val httpResponseCode: Int = httpsConn.responseCode
            if (httpResponseCode != HttpsURLConnection.HTTP_OK) {
                val errorBody = httpsConn.errorStream?.bufferedReader()?.use { it.readText() }
                Logger.i(
                    "Http Response : \n Response Api : ${EndPoint.VISITOR_OAUTH_TOKEN.endPoint}" +
                            "\n Response Code : $httpResponseCode" +
                            "\n Response Body : $errorBody"
                )
                onError()
                return
            }

            val encKeyType = httpsConn.getHeaderField("X-CAP-ENC-KEY-TYPE")
            val rawResponse = httpsConn.inputStream.bufferedReader().use { it.readText() }
            val plainResponse = if (encKeyType.isNullOrBlank()) {
                rawResponse
            } else {
                SecurityUtil.decrypt(rawResponse, XORCipher.getSecretKey()) ?: rawResponse
            }
            // The body carries the issued token, so it is not written to the log.
            Logger.i(
                "Http Response : \n Response Api : ${EndPoint.VISITOR_OAUTH_TOKEN.endPoint}" +
                        "\n Response Code : $httpResponseCode" +
                        "\n Response Body : [redacted]"
            )

            // The field is assigned while authMutex is held by performFullAuth, which is what
            // makes the double check there meaningful.
            authorization = JsonParseHelper.parseAuthJsonResponse(plainResponse)
            if (authorization != null) onSuccess() else onError()
        } catch (t: Throwable) {
            Logger.e(TAG, t.message)
            onError()
        } finally {
            httpsConn?.disconnect()
        }
    }

    private fun getEndpointUrl(endPoint: EndPoint): String {
        // Used only when config.baseURL is null; a blank baseURL is not replaced.
        val base = config.baseURL ?: "https://api.example/crm-nightly-new/"
        // Trimming and stripping trailing slashes makes "base/" and "base" give the same URL, e.g.
        // a base ending in "/crm/" plus endpoint "token" yields ".../crm/token".
        return "${base.trim().trimEnd('/')}/${endPoint.endPoint}"
    }

    companion object {
        private const val TAG = "VisitorAuthService"
    }
}
