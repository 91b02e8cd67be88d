/*
 * Logs the user state after sign-in or sign-up, then starts gamification through
 * startGamificationFlow, which calls initialize.
 */
package com.telverix.hydra.android.sdk

import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.gamification.GamificationFlowManager

/**
 * Triggers gamification initialization after user sign-in/sign-up.
 */
internal suspend fun triggerGamification(currentState: UserState, gamManager: GamificationFlowManager, cuid: String) {
    Logger.d("HydraAPI", "Gamification init triggered after user sign-in/sign-up (state=$currentState)")
    // The cuid value is passed on as the user id.
    startGamificationFlow(gamManager, cuid)
}
