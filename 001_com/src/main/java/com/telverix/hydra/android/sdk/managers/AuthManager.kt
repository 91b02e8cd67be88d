/*
 * Gets client credentials for config.accountId, first from the local database and otherwise from
 * the network, stores them encrypted, and then runs a caller operation once authorization allows
 * it. authorizeClient holds networkManager.authMutex for its whole body, so concurrent credential
 * lookups and storage run one at a time. It then hands off to provideAuthWhenRequired. That method
 * either runs the operation at once or asks NetworkManager to authorize first, and sends the
 * result to the success or failure lambda.
 */
package com.telverix.hydra.android.sdk.managers

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.toClientCredentialsResponse
import com.telverix.hydra.android.sdk.interfaces.AuthCallback
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.utils.JsonParseHelper
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.XORCipher
import kotlinx.coroutines.sync.withLock
import unnamed.SecurityUtil

class AuthManager(
    private val config: HydraConfig,
    private val baseDatabaseManager: DBManager,
    private val networkManager: NetworkManager
) {
    suspend fun authorizeClient(
        actionOnFailure: (suspend () -> Unit)? = null,
        onAuthAvailableOperation: suspend () -> Unit
    ): ClientCredentialsResponse? = networkManager.authMutex.withLock {
        try {
            var clientCredentialsResponse: ClientCredentialsResponse? = null
            val clientSecret = baseDatabaseManager.getClientSecret(config.accountId)
            // The result is null when no record exists for the account, which triggers the network
            // request.
            clientCredentialsResponse = clientSecret?.toClientCredentialsResponse()
            // No stored credentials for this account, request new ones
            if (clientCredentialsResponse == null) {
                // The check below sees the parsed response only if notifySuccess has run by the
                // time this call returns.
                networkManager.fetchClientCredentials(object : ResponseCallback {
                    override fun notifySuccess(response: String) {
                        clientCredentialsResponse = JsonParseHelper.parseClientCredentialsJsonResponse(response)
                    }
                    // On error the variable stays null, so the block below is skipped and
                    // authorizeClient returns null.
                    override fun notifyError(errorCode: Int?, errorMessage: String?) {
                        Logger.i(config.accountId, "Client Credentials Generation Failed: \n\t$errorMessage")
                    }
                })
            }
            clientCredentialsResponse?.let { credentialsResponse ->
                val secretKey = XORCipher.getSecretKey()
                // Both values use the same key, and credentials loaded from the database are also
                // encrypted and inserted again.
                val encryptedClientId = SecurityUtil.encrypt(credentialsResponse.clientId, secretKey)
                val encryptedClientSecret = SecurityUtil.encrypt(credentialsResponse.clientSecret, secretKey)
                // If either encryption fails, nothing is stored, but authorization still goes
                // ahead with the unencrypted response.
                if (SecurityUtil.isNullOrEmpty(encryptedClientId) || SecurityUtil.isNullOrEmpty(encryptedClientSecret))
                    Logger.e(config.accountId, "encryption of credentials failed")
                else baseDatabaseManager.insertClientSecret(
                    ClientSecret(
                        accountId = config.accountId,
                        clientId = encryptedClientId!!,
                        clientSecret = encryptedClientSecret!!
                    )
                )
                // This still runs inside the mutex, so another authorizeClient call waits until
                // this authorization attempt ends.
                provideAuthWhenRequired(
                    credentials = credentialsResponse,
                    actionOnFailure = actionOnFailure,
                    onAuthAvailableOperation = onAuthAvailableOperation
                )
            } ?: Logger.i(config.accountId, "Client Credentials Generation Failed")
            clientCredentialsResponse
        } catch (exception: Exception) {
            // Exceptions from database access, parsing or encryption all end up here as null.
            null
        }
    }

    suspend fun provideAuthWhenRequired(
        credentials: ClientCredentialsResponse?,
        actionOnFailure: (suspend () -> Unit)? = null,
        onAuthAvailableOperation: suspend () -> Unit
    ) {
        try {
            if (networkManager.isAuthorizationRequired()) {
                // With authorization required but null credentials, neither lambda runs.
                credentials?.let {
                    val authCallback = object : AuthCallback {
                        override suspend fun notifySuccess() {
                            onAuthAvailableOperation()
                        }

                        override suspend fun notifyError() {
                            actionOnFailure?.invoke()
                        }
                    }
                    networkManager.performAuthorization(authCallback, credentials)
                }
            } else
                onAuthAvailableOperation()
        } catch (exp: Exception) {
            // Exceptions, including those thrown by the caller's lambdas, are only printed and
            // never reach the caller.
            exp.printStackTrace()
        }
    }
}
