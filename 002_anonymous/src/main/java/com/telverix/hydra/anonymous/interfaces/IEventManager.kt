package com.telverix.hydra.anonymous.interfaces

/**
 * Queues events by category; every event carries the cuid, both visitor IDs and the session ID.
 */
interface IEventManager {
    
    /**
     * Queue a BE event
     */
    suspend fun queueBEEvent(
        eventName: String,
        eventCategory: String,
        attributes: Map<String, Any?>,
        cuid: String,
        visitorId: String,
        visitorExternalId: String,
        sessionId: String
    )
    
    /**
     * Queue a User Event
     */
    suspend fun queueUserEvent(
        eventName: String,
        eventCategory: String,
        attributes: Map<String, Any?>,
        cuid: String,
        visitorId: String,
        visitorExternalId: String,
        sessionId: String
    )
    
    /**
     * Queue a DLR (Delivery Report) event
     */
    suspend fun queueDLREvent(
        eventName: String,
        eventCategory: String,
        attributes: Map<String, Any?>,
        cuid: String,
        visitorId: String,
        visitorExternalId: String,
        sessionId: String
    )
    
    /**
     * Get system data required for visitor flow
     */
    fun getVisitorSystemData(sessionId: String): Map<String, Any?>
    
    /**
     * Get system data required for user flow
     */
    fun getUserEventSystemData(): Map<String, Any?>
}
