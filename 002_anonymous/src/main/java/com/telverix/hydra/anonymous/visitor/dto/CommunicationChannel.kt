package com.telverix.hydra.anonymous.visitor.dto

/**
 * Communication Channel DTO
 * 
 * Represents a communication channel for visitor profile.
 */
data class CommunicationChannel(
    /**
     * A reference to the communication channel to be used (e.g. MOBILE, EMAIL)
     */
    val type: String,
    
    /**
     * Value of the communication channel (e.g. email address, phone number)
     */
    val value: String,
    
    /**
     * Whether this is the primary channel of communication
     */
    val primary: Boolean = true,
    
    /**
     * Whether this communication channel has been verified
     */
    val verified: Boolean = true,
    
    /**
     * Communication / Verification attributes
     */
    val attributes: Map<String, Any>? = null
)
