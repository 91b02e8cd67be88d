/*
 * Abstract contract for the SDK's network work: pulling notification data, uploading logs,
 * fetching campaign triggers and visitor config, and getting client credentials and authorization.
 * Subclasses supply every behavior, and all members but three are suspend functions, so they must
 * be called from a coroutine.
 */
package com.telverix.hydra.android.sdk.network

import android.content.Context
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.interfaces.AuthCallback
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.network.dto.ConfigData
import org.json.JSONObject

abstract class BaseNetworkManager {
    abstract suspend fun pullNotificationsData(requestBody: String, callback: ResponseCallback)
    abstract suspend fun uploadHydraLogs(context: Context?, requestJson: JSONObject)
    abstract suspend fun fetchCampaignTriggers(context: Context?, requestJson: JSONObject, callback: ResponseCallback)
    abstract suspend fun fetchClientCredentials(callback: ResponseCallback)
    /**
     * Takes the clientId and clientSecret pair from ClientCredentialsResponse and reports the
     * outcome through authCallback.
     */
    abstract suspend fun performAuthorization(authCallback: AuthCallback, credentials: ClientCredentialsResponse)
    abstract suspend fun fetchVisitorConfig(): ConfigData
    abstract fun isAuthorizationRequired(): Boolean

    abstract suspend fun handleSuccess(responseCode: Int, responseBody: String)
    abstract suspend fun handleFailure(responseCode: Int, errorMessage: String, response: String, requestId: String)
    abstract fun getDelayFrequency(): Long
    /**
     * sendQueue and flushDbQueue take the same arguments and both return a Boolean.
     */
    abstract suspend fun sendQueue(context: Context?, requestJson: JSONObject, eventType: EventType): Boolean
    abstract suspend fun flushDbQueue(context: Context?, requestJson: JSONObject, eventType: EventType): Boolean
}
