/*
 * Update request where entrypointId and campaignId must be given and both flags default to false.
 */
package com.telverix.hydra.gamification.model

data class UserStateUpdateRequest(
    val entrypointId: String,
    val campaignId: String,
    val userId: String? = null,
    val entryPointClicked: Boolean = false,
    val entryPointCompleteStateViewed: Boolean = false
)
