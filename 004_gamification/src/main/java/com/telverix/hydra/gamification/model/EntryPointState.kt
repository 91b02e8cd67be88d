/*
 * Per-entry-point flags for clicked and complete-state viewed, both defaulting to false.
 */
package com.telverix.hydra.gamification.model

data class EntryPointState(
    val entrypointId: String,
    val campaignId: String? = null,
    val entryPointClicked: Boolean = false,
    val entryPointCompleteStateViewed: Boolean = false,
)
