package com.telverix.hydra.anonymous.visitor.sealed

import com.telverix.hydra.anonymous.visitor.dto.VisitorSession

/**
 * Sealed type representing the result of session fetching.
 */
sealed class SessionResult {
    /**
     * Holds the fetched session; isSuccess() is true only for this case.
     */
    data class Success(val session: VisitorSession) : SessionResult()
    /**
     * Carries the failure cause instead of throwing, so callers branch on the result type.
     */
    data class Error(val exception: Exception) : SessionResult()
    
    /**
     * Check if this result represents success
     */
    fun isSuccess(): Boolean = this is Success
}
