package com.telverix.hydra.gamification.interfaces

/**
 * Reports events to the backend for analytics.
 */
interface IGamificationBEReporter {
    /**
     * Reports a BE event to the host app.
     * @param eventName The BE event name
     * @param attributes Attributes sent along with the event
     */
    fun reportBEEvent(eventName: String, attributes: HashMap<String, Any>)
}
