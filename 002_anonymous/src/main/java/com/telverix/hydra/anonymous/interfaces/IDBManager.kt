package com.telverix.hydra.anonymous.interfaces

import com.telverix.hydra.anonymous.event.dto.VisitorUserEvent

/**
 * Local event store keyed by visitor, used to queue events until they are synced.
 */
interface IDBManager {
    /**
     * Insert user event into database
     */
    fun insertUserEvent(userEvent: String)
    
    // Type-specific event fetch methods
    /**
     * Get unsynced BE events for specific visitor
     */
    fun getUnsyncedBEEventsForVisitor(visitorId: String?, limit: Int = 50): List<VisitorUserEvent>
    
    /**
     * Get unsynced DLR events for specific visitor
     */
    fun getUnsyncedDLREventsForVisitor(visitorId: String?, limit: Int = 50): List<VisitorUserEvent>
    
    /**
     * Get unsynced User events for specific visitor
     */
    fun getUnsyncedUserEventsForVisitor(visitorId: String?, limit: Int = 50): List<VisitorUserEvent>
    
    /**
     * Update events CUID for visitor
     */
    fun updateEventsCUIDForVisitor(visitorId: String, cuid: String): Int
    
    /**
     * Mark events as synced
     */
    fun markEventsAsSynced(eventIds: List<String>)
    
    /**
     * Clear all data (events) for specific visitor
     */
    fun clearAllVisitorData(visitorId: String)
    
    // State management
    fun setUserState(state: String)
    fun getUserState(): String
}
