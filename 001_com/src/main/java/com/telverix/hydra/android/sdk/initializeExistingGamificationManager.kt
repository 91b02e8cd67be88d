package com.telverix.hydra.android.sdk

import com.telverix.hydra.gamification.GamificationFlowManager

/**
 * Initializes the existing gamification manager if it hasn't been initialized yet.
 */
internal suspend fun initializeExistingGamificationManager(existingManager: GamificationFlowManager, userId: String) {
    // initializeIfNeeded is used rather than initialize, so an already initialized manager is left
    // as it is.
    existingManager.initializeIfNeeded(userId, null)
}
