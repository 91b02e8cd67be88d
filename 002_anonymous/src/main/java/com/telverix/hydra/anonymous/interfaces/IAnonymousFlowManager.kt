package com.telverix.hydra.anonymous.interfaces

import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import java.util.HashMap

/**
 * Entry point for anonymous visitor tracking, merge and sign-out, plus app lifecycle hooks.
 */
interface IAnonymousFlowManager {
    /**
     * Initialize visitor session
     */
    suspend fun initializeVisitorSession()
    
    /**
     * Track a visitor event with specified event data
     */
    suspend fun trackBEEvent(cuid: String = "", eventName: String, attributes: HashMap<String, Any?>)
    /**
     * The suspend variant sends or queues right away; cacheUserEvent is non-suspending, so it can
     * be called from code that is not running in a coroutine.
     */
    suspend fun trackUserEvent(cuid: String = "", eventName: String, attributes: HashMap<String, Any?>)
    fun cacheUserEvent(cuid: String = "", eventName: String, attributes: HashMap<String, Any?>)
    /**
     * DLR data arrives as a single string, not as an attribute map.
     */
    suspend fun trackDLREvent(cuid: String = "", eventName: String, dlrData: String)
    
    /**
     * Update visitor profile information
     */
    suspend fun updateVisitorProfile(visitorId: String, request: VisitorRequest)
    
    /**
     * Merge the visitor with the given user profile
     */
    suspend fun mergeUserProfile(cuid: String, userData: HashMap<String, Any>, identifierType: String? = null)
    
    /**
     * Sign out current user
     */
    suspend fun signOut()
    
    /**
     * Manually flush queued BE events
     */
    suspend fun flushBEEvents()
    
    /**
     * Manually flush queued DLR events
     */
    suspend fun flushDLREvents()
    
    /**
     * Manually flush queued User events
     */
    suspend fun flushUserEvents()
    
    /**
     * Check and handle visitor expiry
     */
    suspend fun checkVisitorExpiry()
    
    // App lifecycle listeners
    /**
     * Notifies the manager that the app has been launched/started
     */
    fun onAppLaunched()
    
    /**
     * Notifies the manager that the host app has entered the foreground
     */
    fun onAppForegrounded()
    
    /**
     * Notifies the manager that the host app has entered the background
     */
    fun onAppBackgrounded()
}
