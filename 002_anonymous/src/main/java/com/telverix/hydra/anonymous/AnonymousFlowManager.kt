/*
 * Routes visitor, event, merge, sign-out and app-lifecycle calls from the IAnonymousFlowManager
 * contract to separate service objects. Each service is built on first use from the same injected
 * network, analytics, event and DB managers. The analytics manager holds the user state: signOut
 * writes it, and checkVisitorExpiry reads it and may re-run initializeVisitorSession. That method
 * starts the shared SessionManager only after visitor creation succeeds. The BE and DLR track
 * methods flush right after recording, and app foregrounding launches an expiry check in the
 * background.
 */
package com.telverix.hydra.anonymous

import android.util.Log

import com.telverix.hydra.anonymous.event.BehavioralEventService
import com.telverix.hydra.anonymous.event.DLREventService
import com.telverix.hydra.anonymous.event.UserEventService
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.IAnonymousFlowManager
import com.telverix.hydra.anonymous.interfaces.IDBManager
import com.telverix.hydra.anonymous.interfaces.IEventManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import com.telverix.hydra.anonymous.merge.IMergeRetryScheduler
import com.telverix.hydra.anonymous.merge.MergeProfileService
import com.telverix.hydra.anonymous.visitor.VisitorService
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Facade that delegates to focused service classes
 *
 * Services:
 * - VisitorService: Visitor creation, updates, and session management
 * - BehavioralEventService: BE events with deduplication, caching, and batching
 * - DLREventService: DLR events with deduplication, caching, and batching
 * - UserEventService: User events with deduplication, caching, and batching
 * - MergeProfileService: Visitor-to-user profile merging
 *
 * Architecture:
 * - All services are lazily initialized to avoid unnecessary object creation
 * - Services depend on INetworkManager, IAnalyticsManager, and IEventManager
 */
class AnonymousFlowManager(
    private val networkManager: INetworkManager,
    private val analyticsManager: IAnalyticsManager,
    private val eventManager: IEventManager,
    private val dbManager: IDBManager,
    private val accountId: String,
    private val mergeRetryScheduler: IMergeRetryScheduler? = null
) : IAnonymousFlowManager {

    companion object {
        private const val TAG = "AnonymousFlowManager"
    }

    // Lazy initialization of services to avoid unnecessary object creation
    private val visitorService: VisitorService by lazy {
        // Kotlin's lazy uses synchronized mode by default, so coroutines that touch a service for
        // the first time at the same moment all get one instance.
        VisitorService(networkManager, analyticsManager)
    }

    private val behavioralEventService: BehavioralEventService by lazy {
        BehavioralEventService(
            eventManager = eventManager,
            networkManager = networkManager,
            analyticsManager = analyticsManager,
            dbManager = dbManager
        )
    }

    private val userEventService: UserEventService by lazy {
        UserEventService(
            eventManager = eventManager,
            networkManager = networkManager,
            analyticsManager = analyticsManager,
            dbManager = dbManager
        )
    }

    private val dLREventService: DLREventService by lazy {
        DLREventService(
            eventManager = eventManager,
            networkManager = networkManager,
            analyticsManager = analyticsManager,
            dbManager = dbManager
        )
    }

    /**
     * The retry scheduler is passed through as given, so it is null when the constructor received
     * none.
     */
    private val mergeProfileService: MergeProfileService by lazy {
        MergeProfileService(
            eventManager = eventManager,
            networkManager = networkManager,
            analyticsManager = analyticsManager,
            dbManager = dbManager,
            retryScheduler = mergeRetryScheduler
        )
    }

    /**
     * One SessionManager instance is shared by visitor initialization and the three lifecycle
     * callbacks, so they all act on the same session.
     */
    private val sessionManager: SessionManager by lazy {
        SessionManager(networkManager, analyticsManager)
    }

    // ============================================================================
    // Visitor Management
    // ============================================================================
    override suspend fun updateVisitorProfile(visitorId: String, request: VisitorRequest) {
        visitorService.updateVisitorProfile(visitorId, request)
    }

    override suspend fun initializeVisitorSession() {
        // Any Exception from visitor creation or session start is caught and only logged, so this
        // method returns normally whether or not a session began.
        try {
            val result = visitorService.initializeVisitorSession()
            // The session starts only on a successful visitor result; a non-success result just
            // logs a warning.
            if (result.isSuccess()) {
                sessionManager.startSession()
            } else {
                Log.w(TAG, "initializeVisitorSession: visitor creation returned non-success, staying in NONE state")
            }
        } catch (e: Exception) {
            Log.w(TAG, "initializeVisitorSession: exception during visitor init, staying NONE - ${e.message}")
        }
    }




    /**
     * For example, with state "VISITOR" and a stored session whose isExpired() is true, the
     * visitor flow runs again. With any other state, or an unexpired session, the method returns
     * without further calls, and failures during re-initialization are swallowed there.
     */
    override suspend fun checkVisitorExpiry() {
        // Only check expiry for visitor users
        val userState = analyticsManager.getUserState()

        // Skip if user is not in the visitor state
        if (userState != "VISITOR") {
            return
        }

        val session = analyticsManager.getVisitorSession()
        // A missing session is handled the same way as an expired one.
        if (session == null || session.isExpired()) {
           initializeVisitorSession()
        }
    }

    // ============================================================================
    // Behavioral Event Management
    // ============================================================================

    override suspend fun trackBEEvent(cuid: String, eventName: String, attributes: HashMap<String, Any?>) {
        // Each tracked event is followed at once by a flush, so a single call both records the
        // event and asks the service to send what it holds.
        behavioralEventService.trackBEEvent(cuid, eventName, attributes)
        behavioralEventService.flushBEEvents()
    }

    override suspend fun flushBEEvents() {
        behavioralEventService.flushBEEvents()
    }

    // ============================================================================
    // DLR Event Management
    // ============================================================================
    override suspend fun trackDLREvent(cuid: String, eventName: String, dlrData: String) {
        // Uses the same record-then-flush order as trackBEEvent, applied to DLR events.
        dLREventService.trackDLREvent(cuid, eventName, dlrData)
        dLREventService.flushDLREvents()

    }

    // ============================================================================
    // User Event Management
    // ============================================================================
    override fun cacheUserEvent(cuid: String, eventName: String, attributes: HashMap<String, Any?>){
        // The interface method is not suspending, so runBlocking bridges into the suspending cache
        // call and blocks the calling thread until caching finishes.
        kotlinx.coroutines.runBlocking {
            userEventService.cacheUserEvent(cuid, eventName, attributes)
        }
    }

    /**
     * Unlike the BE and DLR paths, no flush follows here. Within this class, user events are
     * flushed only by flushUserEvents or after mergeUserProfile.
     */
    override suspend fun trackUserEvent(cuid: String, eventName: String, attributes: HashMap<String, Any?>) {
        userEventService.trackUserEvent(cuid, eventName, attributes)
    }

    // ============================================================================
    // Profile Merge
    // ============================================================================

    override suspend fun mergeUserProfile(cuid: String, userData: HashMap<String, Any>, identifierType: String?) {
        // The flush runs only after the merge call returns, and an exception thrown by the merge
        // skips the flush.
        mergeProfileService.mergeUserProfile(cuid, userData, identifierType)
        userEventService.flushUserEvents() // Merge profile also flushes user-events

    }

    /**
     * Visitor data is cleared only when a visitor id exists. The state becomes "SIGNED_OUT" in
     * either case, which also stops later checkVisitorExpiry calls from re-initializing a visitor.
     */
    override suspend fun signOut() {
        val visitorId = analyticsManager.getVisitorId()
        if (visitorId != null) {
            dbManager.clearAllVisitorData(visitorId)
        }
        analyticsManager.setUserState("SIGNED_OUT")
    }

    override suspend fun flushDLREvents() {
        dLREventService.flushDLREvents()
    }

    override suspend fun flushUserEvents() {
        userEventService.flushUserEvents()
    }

    // ============================================================================
    // Lifecycle Methods 
    // ============================================================================

    override fun onAppLaunched() {
        // Each lifecycle callback creates the shared SessionManager if visitor initialization has
        // not already done so.
        sessionManager.onAppLaunched()
    }

    override fun onAppForegrounded() {
        sessionManager.onAppForegrounded()
        // A fresh IO-dispatcher scope is created on each foreground event and is not kept. The
        // expiry check therefore starts after the session manager has been notified, and this
        // class never cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            checkVisitorExpiry()
        }
    }

    override fun onAppBackgrounded() {
        sessionManager.onAppBackgrounded()
    }
}
