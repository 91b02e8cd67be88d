/*
 * Builds an HTTPS connection for one endpoint, opens it and returns it ready for the caller to
 * read the response. It sets the method and timeouts, then has the endpoint's header builder from
 * FlowStrategyFactory add the headers. It logs the request with the Authorization value masked,
 * connects, checks SSL pins for LEGACY-flow endpoints and then writes any body. The config can be
 * swapped through updateConfig and is read on every build.
 */
package com.telverix.hydra.android.sdk.network.client

import android.net.http.X509TrustManagerExtensions

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.SSLPinValidator
import com.telverix.hydra.android.sdk.network.SSLTrustManager
import com.telverix.hydra.android.sdk.network.flow.ApiFlow
import com.telverix.hydra.android.sdk.network.flow.FlowRegistry
import com.telverix.hydra.android.sdk.network.flow.FlowStrategyFactory
import com.telverix.hydra.android.sdk.network.getPayload
import com.telverix.hydra.android.sdk.utils.Constants
import com.telverix.hydra.android.sdk.utils.ConstantsAccessor
import com.telverix.hydra.android.sdk.utils.Logger

import java.io.OutputStreamWriter
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class HttpConnectionBuilder(
    private var config: HydraConfig,
    private val sslPinValidator: SSLPinValidator = SSLPinValidator
) {
    /**
     * Only later buildConnection calls see the new config.
     */
    fun updateConfig(newConfig: HydraConfig) {
        this.config = newConfig
    }

    fun buildConnection(
        endpoint: String,
        method: String,
        endpointType: EndPoint,
        body: String? = null,
        authToken: Authorization? = null,
        additionalHeaders: Map<String, String>? = null
    ): HttpsURLConnection {
        val connection = URL(endpoint).openConnection() as HttpsURLConnection

        connection.apply {
            requestMethod = method
            readTimeout = ConstantsAccessor(Constants).getConstants().connectionTimeOut
            connectTimeout = ConstantsAccessor(Constants).getConstants().connectionTimeOut

            // SSL pinning will be applied after connection is established
            val headerBuilder = FlowStrategyFactory.getHeaderBuilderForEndpoint(endpointType)
            headerBuilder.buildHeaders(
                this,
                endpointType,
                config,
                authToken,
                additionalHeaders
            )

            // The body is turned into a payload by the endpoint type. A null body gives a null
            // payload, so the log prints "null" and nothing is written.
            val payload = body?.let { endpointType.getPayload(it) }

            // The Authorization header is masked in any letter case so the token never reaches the
            // log. Other headers join their values, so Accept with two values a and b logs as "
            // Accept: a, b".
            val headersStr = requestProperties.entries.joinToString("\n") { (key, values) ->
                val shownValue = if ("Authorization".equals(key, ignoreCase = true)) {
                    "****"
                } else {
                    values.joinToString(", ")
                }
                "  $key: $shownValue"
            }

            Logger.i(
                "Http Request : \n" +
                        " Request Api : ${url}\n" +
                        " Request Type : $method\n" +
                        " Request Headers :\n$headersStr\n" +
                        " Request Body : $payload"
            )

            // doOutput stays false for GET because HttpURLConnection turns a GET with output
            // enabled into a POST. Both flags must be set before connect().
            if (method != "GET") {
                doInput = true
                doOutput = true
            } else {
                doInput = true
                doOutput = false
            }

            // The connection is opened before the pin check so the server certificate chain is
            // there to validate. The check still runs before any body is sent.
            connect()

            val endpointFlow = FlowRegistry.getFlowForEndpoint(endpointType)
            // Pins are checked only when pinning is enabled and the endpoint is in the LEGACY
            // flow.
            if (config.isSslPinningEnabled && endpointFlow == ApiFlow.LEGACY) {
                applySslPinning(this)
            }

            if (method != "GET") {
                payload?.let {
                    // The writer uses the platform default charset, and it is flushed here but not
                    // closed.
                    val writer = OutputStreamWriter(outputStream)
                    writer.write(it)
                    writer.flush()
                }
            }
        }

        return connection
    }

    private fun applySslPinning(conn: HttpsURLConnection) {
        val sslManager = SSLTrustManager.x509TrustManager
        val trustManagerExtensions = X509TrustManagerExtensions(sslManager)
        // A configured sslPublicKey replaces the built-in constant key, so the set always holds
        // exactly one pin.
        val validPins: Set<String> = if (config.sslPublicKey != null) {
            setOf(config.sslPublicKey.toString())
        } else {
            setOf(ConstantsAccessor(Constants).getConstants().publicKey)
        }
        sslPinValidator.validatePinning(trustManagerExtensions, conn, validPins)
    }
}
