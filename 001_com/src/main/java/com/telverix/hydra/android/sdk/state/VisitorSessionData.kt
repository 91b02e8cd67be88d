package com.telverix.hydra.android.sdk.state

/**
 * Data class to hold visitor session information
 *
 * @property visitorId Visitor ID
 * @property visitorExternalId Visitor External ID  
 * @property expiryTime Session expiry time in milliseconds
 * @property createdTime Session creation time in milliseconds
 */
data class VisitorSessionData(
    val visitorId: String,
    val visitorExternalId: String,
    val expiryTime: Long,
    val createdTime: Long
) {
    /**
     * Check if visitor session is expired
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiryTime
}
