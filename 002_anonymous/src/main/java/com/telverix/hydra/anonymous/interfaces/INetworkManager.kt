/*
 * Declares the network operations the anonymous flow depends on. These are a connectivity check,
 * creating and updating visitors, uploading batches of BE, DLR and user events (each with its own
 * request type), merging a visitor into a user profile, and visitor authentication.
 */
package com.telverix.hydra.anonymous.interfaces

import com.telverix.hydra.anonymous.event.dto.BEEventRequest
import com.telverix.hydra.anonymous.event.dto.DLREventRequest
import com.telverix.hydra.anonymous.event.dto.EventResponse
import com.telverix.hydra.anonymous.event.dto.UserEventRequest
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import com.telverix.hydra.anonymous.merge.dto.MergeResponse
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import com.telverix.hydra.anonymous.visitor.dto.VisitorResponse

interface INetworkManager {
    fun isNetworkConnected(): Boolean
    
    suspend fun createVisitor(request: VisitorRequest): VisitorResponse
    suspend fun updateVisitorProfile(visitorId: String, request: VisitorRequest): VisitorResponse
    suspend fun trackVisitorBEEvents(request: BEEventRequest): EventResponse
    suspend fun trackVisitorDLREvents(request: DLREventRequest): EventResponse
    suspend fun trackVisitorUserEvents(request: UserEventRequest): EventResponse
    /**
     * MergeProfileService awaits this call and does not read the returned MergeResponse. Any
     * thrown exception counts as failure and hands the same request to its retry scheduler.
     */
    suspend fun mergeVisitorProfile(request: MergeRequest): MergeResponse
    
    fun isVisitorAuthRequired(): Boolean
    suspend fun performVisitorAuth(): Boolean
}
