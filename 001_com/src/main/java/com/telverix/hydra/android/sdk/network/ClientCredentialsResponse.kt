/*
 * Mutable data class holding a client id and secret, passed to performAuthorization.
 */
package com.telverix.hydra.android.sdk.network

data class ClientCredentialsResponse(var clientId: String, var clientSecret: String)
