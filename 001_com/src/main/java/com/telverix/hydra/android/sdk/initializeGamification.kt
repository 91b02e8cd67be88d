/*
 * Starts gamification for a user by calling the flow manager's initialize with a null second
 * argument.
 */
package com.telverix.hydra.android.sdk

import com.telverix.hydra.gamification.GamificationFlowManager

/**
 * Helper function to initialize gamification
 */
internal suspend fun initializeGamification(flowManager: GamificationFlowManager, userId: String) {
    flowManager.initialize(userId, null)
}
