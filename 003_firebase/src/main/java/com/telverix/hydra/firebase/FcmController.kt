package com.telverix.hydra.firebase

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.UserUpdateType
import com.telverix.hydra.android.sdk.analytics.BaseAnalyticsManager
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.repository.LocalRepositoryImpl

/**
 * FcmController class handles the processing and updating of push tokens.
 * This class is responsible for managing the push tokens.
 * This groups all the token-related logic together and separates it from other parts of the application.
 */
class FcmController(private val hydraInstance: HydraAPI) {

    private val lock = Any()

    companion object {
        private const val TAG = "FcmController"
    }

    fun processPushToken(context: Context, token: String, registeredFrom: String) {
        processToken(context, token, registeredFrom)
    }

    private fun processToken(context: Context, pushToken: String, pushRegisteredBy: String) {
        // Blank tokens are dropped before taking the lock, so they never overwrite a stored token.
        if (pushToken.isBlank()) {
            return
        }
        Logger.v("processToken() : Will try to process push token. Token:$pushToken registered by: $pushRegisteredBy ")
        // Lock to ensure atomic read-check-update operation
        try {
            // Holding the lock makes the read, compare and write one step, so two callers with the
            // same new token trigger tracking only once.
            synchronized(lock) {
                val oldToken = LocalRepositoryImpl.getPushToken()
                val isUpdateRequired = pushToken != oldToken
                // Tracking runs only when the token differs from the stored one; repeating the
                // same token is a no-op.
                if (isUpdateRequired) {
                    LocalRepositoryImpl.setPushToken(token = pushToken)
                    trackTokenGeneration()
                }
                Logger.v("processToken() oldId: = $oldToken token = $pushToken--updating[true/false]: $isUpdateRequired")
            }
        }catch (e : Exception){
            Logger.v("Error : "+ e.message + " processToken() ")
        }
    }

    internal fun trackTokenGeneration() {
        // With no analytics manager nothing is tracked and nothing is deferred.
        val analyticsManager = hydraInstance.coreState.analyticManager ?: return
        val userStateManager = hydraInstance.coreState.userStateManager
        val currentState = userStateManager?.getCurrentState()

        // In NONE or SIGNED_OUT the event is not sent but re-registered as a callback that reruns
        // this method once the flow is ready.
        if (currentState == UserState.NONE || currentState == UserState.SIGNED_OUT) {
            // Flow not yet determined — defer tracking until it is.
            HydraAPI.setLegacyFlowReadyCallback { trackTokenGeneration() }
            Logger.d(TAG, "trackTokenGeneration: state=$currentState, deferred until flow is determined")
            return
        }

        (analyticsManager as BaseAnalyticsManager).pushUserAutoUpdate(updateType = UserUpdateType.FCM_TOKEN)
    }

}
