/*
 * Suspend call telling the flow manager that a floating button entry point was dismissed,
 * identified by entry point id and campaign id.
 */
package com.telverix.hydra.gamification.ui

import com.telverix.hydra.gamification.model.EntryPointData

internal class RenderFloatingButtonDismissAction(
    private val uiManager: GamificationUIManager,
    private val ep: EntryPointData,
    private val campaignId: String
) {
    suspend operator fun invoke() {
        uiManager.flowManager.onEntryPointDismissed(ep.id, campaignId)
    }
}
