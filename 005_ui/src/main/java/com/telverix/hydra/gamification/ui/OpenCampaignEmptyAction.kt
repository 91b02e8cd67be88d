/*
 * A shared, stateless zero-argument callback that does nothing when invoked.
 */
package com.telverix.hydra.gamification.ui

internal object OpenCampaignEmptyAction : () -> Unit {
    override fun invoke() {}
}
