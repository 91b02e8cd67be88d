package com.telverix.hydra.anonymous

import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager

/**
 * Handles the analytics event session across app lifecycle events.
 */
internal class SessionManager(
    private val networkManager: INetworkManager,
    private val analyticsManager: IAnalyticsManager
) {

    /**
     * Marks the user as a visitor and starts a fresh analytics event session.
     */
    fun startSession() {
        // The user state is set before the session is cleared, so the new session id is created
        // after the user is already marked as a visitor.
        analyticsManager.setUserState("VISITOR")
        analyticsManager.clearEventSession()
        analyticsManager.getOrCreateEventSessionId()
    }

    /**
     * Called when the host app launches (cold start).
     * Starts a new analytics event session.
     */
    fun onAppLaunched() {
        // Clearing first makes getOrCreate always mint a new id on a cold start instead of reusing
        // the previous one.
        analyticsManager.clearEventSession()
        analyticsManager.getOrCreateEventSessionId()
    }

    /**
     * Called when the host app returns to the foreground from the background.
     * Gets the current event session id, creating one if needed.
     */
    fun onAppForegrounded() {
        // A background-to-foreground return keeps the existing id, so one session spans that
        // switch.
        analyticsManager.getOrCreateEventSessionId()
    }

    /**
     * Called when the host app is sent to the background.
     * No-op.
     */
    fun onAppBackgrounded() {}
}
