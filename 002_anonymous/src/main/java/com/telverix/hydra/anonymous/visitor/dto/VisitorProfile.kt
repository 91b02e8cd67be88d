package com.telverix.hydra.anonymous.visitor.dto

/**
 * Visitor Profile DTO
 * 
 * Represents a visitor profile with communication channels.
 */
data class VisitorProfile(
    /**
     * List of communication channels. E.g. email, phone number
     */
    val commChannels: List<CommunicationChannel>
)
