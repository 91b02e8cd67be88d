package com.telverix.hydra.android.sdk.network.flow

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.EndPoint

import javax.net.ssl.HttpsURLConnection

/**
 * Implementations write headers straight onto the connection, so this must run before the
 * connection is opened or written to.
 */
interface HeaderBuilder {

    /**
     * Builds and sets all required headers for the HTTP connection
     *
     * @param connection The HTTP connection to set headers on
     * @param endpoint The endpoint being called
     * @param config The Hydra SDK configuration
     * @param authToken Optional authentication token
     * @param additionalHeaders Optional additional headers to include
     */
    fun buildHeaders(
        connection: HttpsURLConnection,
        endpoint: EndPoint,
        config: HydraConfig,
        authToken: Authorization? = null,
        additionalHeaders: Map<String, String>? = null
    )
}
