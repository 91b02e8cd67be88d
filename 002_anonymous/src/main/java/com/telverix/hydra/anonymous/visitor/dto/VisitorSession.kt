package com.telverix.hydra.anonymous.visitor.dto

/**
 * Visitor Session DTO
 * 
 * Represents stored visitor session data
 */
data class VisitorSession(
    val visitorId: String,
    val visitorExternalId: String,
    val expiryTime: Long
) {
    /**
     * Check if this session is expired
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiryTime
}
