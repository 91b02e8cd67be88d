package com.telverix.hydra.anonymous.visitor.dto

/**
 * Visitor Response DTO
 * 
 * Represents response for visitor create / update API.
 */
data class VisitorResponse(
    val data: VisitorData? = null,
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList()
) {
    /**
     * Visitor Data from response
     */
    data class VisitorData(
        /**
         * Unique identifier of the visitor
         */
        val id: String = "",
        
        /**
         * Expiry time of the visitor id
         */
        val expiredAt: String? = null
    )
}
