package com.telverix.hydra.gamification.model

/**
 * Tracks whether an entry point was clicked and whether its complete state was viewed.
 * Both start as false.
 */
data class EntryPointVisibility(
    val entryPointClicked: Boolean = false,
    val entryPointCompleteStateViewed: Boolean = false
)
