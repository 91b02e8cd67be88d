package com.telverix.hydra.android.sdk.utils

import com.google.gson.Gson
import com.telverix.hydra.android.sdk.network.Authorization
import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse
import com.telverix.hydra.android.sdk.response.EventResponse
import org.json.JSONObject

/**
 * Parses the Hydra server's JSON replies; each returns null for a body it cannot read.
 */
object JsonParseHelper {

    /** The OAuth token reply: access_token, token_type, expires_in and scope. */
    fun parseAuthJsonResponse(json: String): Authorization? = runCatching {
        // A body that is not a JSON object throws here, and runCatching turns that into null.
        val obj = JSONObject(json)
        // access_token is required. Missing scope gives "", missing token_type gives "Bearer", and
        // missing expires_in gives 0.
        Authorization(
            accessToken = obj.getString("access_token"),
            scope = obj.optString("scope"),
            tokenType = obj.optString("token_type", "Bearer"),
            expiresIn = obj.optInt("expires_in")
        )
    }.getOrNull()

    /** The client-credentials reply: client_id and client_secret. */
    fun parseClientCredentialsJsonResponse(json: String): ClientCredentialsResponse? = runCatching {
        val obj = JSONObject(json)
        // Both fields are required; if either is missing, the whole reply parses to null.
        ClientCredentialsResponse(obj.getString("client_id"), obj.getString("client_secret"))
    }.getOrNull()

    /** The events reply: a status and one status per event_id. */
    fun parseJsonResponse(json: String): EventResponse? =
        runCatching { Gson().fromJson(json, EventResponse::class.java) }.getOrNull()
}
