/*
 * Mutable data class holding an access token with its scope, type and expiry.
 */
package com.telverix.hydra.android.sdk.network

data class Authorization(var accessToken: String, var scope: String, var tokenType: String, var expiresIn: Int)
