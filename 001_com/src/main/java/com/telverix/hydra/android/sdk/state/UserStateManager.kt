/*
 * Persists the user's UserState and a visitor session through SharedPrefsHelper under fixed keys.
 * setState stores the enum name, logs the transition and notifies HydraAPI, while getCurrentState
 * reads it back. Visitor fields are saved together, returned as VisitorSessionData only when both
 * IDs are present, and all removed by clearAll.
 */
package com.telverix.hydra.android.sdk.state

import android.content.Context

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper

class UserStateManager(private val context: Context) {

    companion object {
        private const val TAG = "UserStateManager"

        /** Used as key to save the user register state */
        private const val USER_STATE_KEY = "USER_STATE"
        
        // State-related keys
        private const val VISITOR_ID_KEY = "VISITOR_ID"
        private const val VISITOR_EXTERNAL_ID_KEY = "VISITOR_REF_ID"
        private const val VISITOR_EXPIRY_KEY = "VISITOR_EXPIRY_TIME"
        private const val VISITOR_CREATED_KEY = "VISITOR_CREATED_TIME"
    }

    fun getCurrentState(): UserState {
        // A missing key yields NONE's name; an unknown stored name makes valueOf throw, which is
        // caught so the result is still NONE.
        val stateString = SharedPrefsHelper.read(USER_STATE_KEY, UserState.NONE.name)
        return try {
            UserState.valueOf(stateString)
        } catch (e: Exception) {
            UserState.NONE
        }
    }

    fun setState(newState: UserState) {
        // Read before writing so the log shows the previous state.
        val oldState = getCurrentState()
        SharedPrefsHelper.write(USER_STATE_KEY, newState.name)
        
        Logger.d("$TAG: UserState $oldState -> $newState")
        
        // Notify listeners about user state change
        HydraAPI.notifyUserStateChanged(newState)
    }

    /**
     * Save visitor session data with expiry time
     */
    fun saveVisitorSession(visitorId: String, visitorExternalId: String, expiryTime: Long) {
        SharedPrefsHelper.write(VISITOR_ID_KEY, visitorId)
        SharedPrefsHelper.write(VISITOR_EXTERNAL_ID_KEY, visitorExternalId)
        SharedPrefsHelper.write(VISITOR_EXPIRY_KEY, expiryTime)
        // The creation time is stamped here in milliseconds; expiryTime is stored as given and
        // later compared to the clock by isExpired.
        SharedPrefsHelper.write(VISITOR_CREATED_KEY, System.currentTimeMillis())
    }

    /**
     * Get current visitor session data even if expired
     */
    fun getVisitorSession(): VisitorSessionData? {
        val visitorId = SharedPrefsHelper.read(VISITOR_ID_KEY, "")
        val visitorExternalId = SharedPrefsHelper.read(VISITOR_EXTERNAL_ID_KEY, "")
        val expiryTime = SharedPrefsHelper.read(VISITOR_EXPIRY_KEY, 0L)
        val createdTime = SharedPrefsHelper.read(VISITOR_CREATED_KEY, 0L)

        // Expiry is not checked, so expired sessions are still returned; a blank ID yields null.
        return if (visitorId.isNotBlank() && visitorExternalId.isNotBlank()) {
            VisitorSessionData(visitorId, visitorExternalId, expiryTime, createdTime)
        } else {
            null
        }
    }

    /**
     * Clear all state data
     */
    fun clearAll() {
        // Removing USER_STATE_KEY makes getCurrentState return NONE afterwards, though no listener
        // is notified.
        val keys = arrayOf(
            USER_STATE_KEY,
            VISITOR_ID_KEY,
            VISITOR_EXTERNAL_ID_KEY,
            VISITOR_EXPIRY_KEY,
            VISITOR_CREATED_KEY
        )
        
        keys.forEach { key ->
            SharedPrefsHelper.remove(key)
        }
    }
}
