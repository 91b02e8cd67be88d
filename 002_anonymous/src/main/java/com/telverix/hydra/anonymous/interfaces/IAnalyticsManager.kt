package com.telverix.hydra.anonymous.interfaces

import com.telverix.hydra.anonymous.visitor.dto.VisitorSession

/**
 * Stores the anonymous visitor identity and user state that MergeProfileService reads before
 * building a merge request.
 */
interface IAnalyticsManager {
    fun saveVisitorSession(visitorId: String, visitorExternalId: String, expiryTime: Long)
    fun getVisitorSession(): VisitorSession?
    fun getVisitorId(): String?
    fun setUserState(state: String)
    fun getUserState(): String
    /** Returns the stored CUID, or null if none is set. */
    fun getCuid(): String?
    /** Returns the FCM push token stored for this device, or null if not yet obtained. */
    fun getFcmToken(): String?
    /** Save the type of identifier used in mergeUserProfile (e.g., "email", "mobile", "externalId") */
    fun saveCuidIdentifierType(type: String)
    /** Get the type of identifier used in mergeUserProfile, or null if not set */
    fun getCuidIdentifierType(): String?
    /** Returns the session ID for the current event tracking context, creating one if needed. */
    fun getOrCreateEventSessionId(): String
    /** Clears the event session ID. */
    fun clearEventSession()
}
