/*
 * Sets headers for visitor-flow endpoints. The two visitor OAuth endpoints get only Content-Type
 * and, when encrypted, the key-type header. Every other visitor endpoint gets JSON Accept plus
 * org, account and source headers. Extra headers are applied last and override earlier ones.
 */
package com.telverix.hydra.android.sdk.network.flow

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.EndPoint
import com.telverix.hydra.android.sdk.network.getContentType

import javax.net.ssl.HttpsURLConnection

class VisitorHeaderBuilder : HeaderBuilder {

    override fun buildHeaders(
        connection: HttpsURLConnection,
        endpoint: EndPoint,
        config: HydraConfig,
        authToken: Authorization?,
        additionalHeaders: Map<String, String>?
    ) {
        when (endpoint) {
            // authToken is never read here, so an Authorization header appears only if it is
            // passed in additionalHeaders.
            EndPoint.VISITOR_OAUTH_AUTHORIZE, EndPoint.VISITOR_OAUTH_TOKEN -> {
                // OAuth endpoints have different header requirements
                connection.setRequestProperty("Content-Type", endpoint.getContentType())
                if (endpoint.encrypt) {
                    connection.setRequestProperty("X-CAP-ENC-KEY-TYPE", "DEFAULT")
                }
            }

            else -> {
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", endpoint.getContentType())

                // Falls back to accountId when orgId is null, so both org headers then carry the
                // same value.
                connection.setRequestProperty("X-CAP-API-AUTH-ORG-ID", config.orgId ?: config.accountId)
                connection.setRequestProperty("X-CAP-ORG-ACCOUNT-ID", config.accountId)
                connection.setRequestProperty("X-CAP-SOURCE-NAME", "MAPP_SDK")
            }
        }

        // Add any additional headers
        additionalHeaders?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
    }
}
