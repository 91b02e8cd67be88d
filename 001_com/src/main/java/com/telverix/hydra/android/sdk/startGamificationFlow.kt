package com.telverix.hydra.android.sdk

import com.telverix.hydra.gamification.GamificationFlowManager

/**
 * Starts the gamification flow for the given user.
 */
internal suspend fun startGamificationFlow(gamManager: GamificationFlowManager, userId: String) {
    gamManager.initialize(userId, null)
}
