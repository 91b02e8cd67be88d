package com.telverix.hydra.android.sdk

import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.gamification.GamificationFlowManager

/**
 * Late-initializes gamification for an existing user in the given state.
 */
internal suspend fun lateInitializeGamification(currentState: UserState, flowManager: GamificationFlowManager, userId: String) {
    // The state is only logged; it has no effect on how initialization runs.
    Logger.d("HydraAPI", "Gamification late-init for existing $currentState user")
    // This calls initialize, not initializeIfNeeded, so it runs even if the manager was already
    // set up.
    flowManager.initialize(userId, null)
}
