/*
 * Describes one user profile; every property has a default, so a profile can be built with no
 * arguments, and both names may be null.
 */
package com.telverix.hydra.anonymous.merge.dto

import com.telverix.hydra.anonymous.visitor.dto.CommunicationChannel

data class MergeUserProfile(
    val firstName: String? = null,
    val lastName: String? = null,
    val identifiers: List<MergeIdentifier> = emptyList(),
    val commChannels: List<CommunicationChannel> = emptyList(),
    val fields: Map<String, Any> = emptyMap()
)
