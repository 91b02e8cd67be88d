/*
 * Hands the token and push service, wrapped in a new Token per call, to each registered listener
 * in the set's iteration order.
 */
package com.telverix.hydra.pushbase.utils

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.listener.TokenAvailableListener
import com.telverix.hydra.pushbase.model.PushService
import com.telverix.hydra.pushbase.model.Token

internal suspend fun notifyTokenAvailable(
    tokenAvailableListeners: Set<TokenAvailableListener>,
    token: String,
    pushService: PushService
) {
    try {
        for (listener in tokenAvailableListeners) {
            // Logging and moving on here keeps one failing listener from stopping the rest.
            try {
                listener.onTokenAvailable(Token(token, pushService))
            } catch (e: Exception) {
                Logger.v("Error : " + e.message + " notifyTokenAvailable()")
            }

        }
    } catch (e: Exception) {
        Logger.v("Error : " + e.message + " notifyTokenAvailable()")
    }
}
