/*
 * Asks the flow manager to refresh its token and returns its Boolean result unchanged.
 */
package com.telverix.hydra.android.sdk

import com.telverix.hydra.gamification.GamificationFlowManager

/**
 * Refreshes the gamification token.
 */
internal suspend fun refreshGamificationToken(flowManager: GamificationFlowManager): Boolean {
    return flowManager.performTokenRefresh()
}
