/*
 * Sets request headers for endpoints that FlowRegistry maps, or defaults, to the legacy flow.
 * Shared headers are set first. A branch on the endpoint then adds request ids or authorization.
 * Caller-supplied headers are applied last, so they replace any earlier value with the same name.
 */
package com.telverix.hydra.android.sdk.network.flow

import android.util.Base64

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.getContentType
import com.telverix.hydra.android.sdk.utils.Util

import javax.net.ssl.HttpsURLConnection

class LegacyHeaderBuilder : HeaderBuilder {

    override fun buildHeaders(
        connection: HttpsURLConnection,
        endpoint: EndPoint,
        config: HydraConfig,
        authToken: Authorization?,
        additionalHeaders: Map<String, String>?
    ) {
        // Common headers for all requests
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", endpoint.getContentType())

        // Add encryption header if needed
        if (endpoint.encrypt) {
            // Only endpoints flagged for encryption carry this header; all others send none.
            connection.setRequestProperty("X-CAP-ENC-KEY-TYPE", "DEFAULT")
        }

        // Endpoint-specific headers
        when (endpoint) {
            EndPoint.OAUTH -> {
                connection.setRequestProperty("X-Cap-Requestid", Util.getCurrentTimeStamp())
            }

            // The Basic credentials are account id and package name joined by a colon, so account
            // "a1" with package "p" encodes the bytes of "a1:p".
            EndPoint.CLIENT_CREDENTIALS -> {
                connection.setRequestProperty("X-Cap-Requestid", Util.getCurrentTimeStamp())
                // NO_WRAP: a header value cannot end in the newline that Base64.DEFAULT appends.
                connection.setRequestProperty(
                    "Authorization",
                    "Basic " + Base64.encodeToString("${config.accountId}:${config.packageName}".toByteArray(), Base64.NO_WRAP)
                )
            }

            EndPoint.CAMPAIGN_TRIGGERS -> {
                // No additional headers needed for campaign triggers
            }

            else -> {
                // Reached by every endpoint other than OAUTH, CLIENT_CREDENTIALS and
                // CAMPAIGN_TRIGGERS, which ignore authToken. A null token adds no header; type
                // "Bearer" with token "abc" gives "Bearer abc".
                authToken?.let {
                    connection.setRequestProperty("Authorization", "${it.tokenType} ${it.accessToken}")
                }
            }
        }

        // Add any additional headers
        additionalHeaders?.forEach { (key, value) ->
            connection.setRequestProperty(key, value)
        }
    }
}
