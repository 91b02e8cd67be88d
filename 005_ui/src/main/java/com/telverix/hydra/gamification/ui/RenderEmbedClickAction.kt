/*
 * Forwards a click on a rendered embed to the flow manager as a suspend call, keyed by entry point
 * id and campaign.
 */
package com.telverix.hydra.gamification.ui

import com.telverix.hydra.gamification.model.EntryPointData

internal class RenderEmbedClickAction(
    private val uiManager: GamificationUIManager,
    private val ep: EntryPointData,
    private val campaignId: String
) {
    suspend operator fun invoke() {
        uiManager.flowManager.onEntryPointClicked(ep.id, campaignId)
    }
}
