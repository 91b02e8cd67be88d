/*
 * Sets headers for visitor OAuth flow endpoints. Content-Type is always JSON whatever the
 * endpoint, and identity headers, authorization and extra headers follow in that order.
 */
package com.telverix.hydra.android.sdk.network.flow

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.EndPoint

import javax.net.ssl.HttpsURLConnection

class VisitorOAuthHeaderBuilder : HeaderBuilder {

    override fun buildHeaders(
        connection: HttpsURLConnection,
        endpoint: EndPoint,
        config: HydraConfig,
        authToken: Authorization?,
        additionalHeaders: Map<String, String>?
    ) {
        val orgId = config.orgId ?: config.accountId

        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")

        connection.setRequestProperty("X-CAP-API-AUTH-ORG-ID", orgId)
        connection.setRequestProperty("X-CAP-ORG-ACCOUNT-ID", config.accountId)
        connection.setRequestProperty("X-CAP-SOURCE-NAME", "MAPP_SDK")

        // Sent only when orgId is set; unlike the org header above, it has no accountId fallback.
        config.orgId?.let { connection.setRequestProperty("x-cap-api-auth-entity-id", it) }

        // A null token leaves Authorization unset.
        authToken?.let { connection.setRequestProperty("Authorization", "${it.tokenType} ${it.accessToken}") }

        additionalHeaders?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
    }
}
