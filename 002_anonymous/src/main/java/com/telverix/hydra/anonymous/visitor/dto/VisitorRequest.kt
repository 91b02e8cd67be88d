package com.telverix.hydra.anonymous.visitor.dto

/**
 * Visitor Request DTO
 * 
 * Represents create / update visitor request.
 */
data class VisitorRequest(
    /**
     * List of visitor profile
     */
    val profiles: List<VisitorProfile>,
    
    /**
     * Locally meaningful visitor facing identifier
     */
    val visitorExternalId: String,
    
    /**
     * Place to store any additional user information.
     */
    val extendedFields: Map<String, Any>? = null
)
