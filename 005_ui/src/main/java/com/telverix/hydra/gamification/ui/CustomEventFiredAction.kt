/*
 * Suspend action that hands a single named custom event to the UI manager.
 */
package com.telverix.hydra.gamification.ui

internal class CustomEventFiredAction(private val uiManager: GamificationUIManager, private val eventName: String) {
    suspend operator fun invoke() {
        uiManager.onCustomEventFired(eventName)
    }
}
