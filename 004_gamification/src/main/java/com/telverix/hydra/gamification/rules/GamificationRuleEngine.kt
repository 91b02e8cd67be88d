package com.telverix.hydra.gamification.rules

import android.util.Log

import com.telverix.hydra.gamification.interfaces.IGamificationStateStore
import com.telverix.hydra.gamification.model.Campaign
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.model.EntryPointState
import com.telverix.hydra.gamification.model.EntryPointVisibility

/**
 * Decides which entry points show on a screen: visible, not dismissed, meant for the screen,
 * within their show cap, and no second popup on a screen until [resetPopupDedup]; highest
 * priority first, each carrying the user's state for it.
 */
internal class GamificationRuleEngine(private val stateStore: IGamificationStateStore) {

    companion object {
        private const val TAG = "GamificationRuleEngine"
        private val POPUP_TYPES = setOf("POPUP", "AD_POPUP")
    }

    val eventMatcher = EventMatcher()
    private val frequencyCap = FrequencyCap(stateStore)
    private val popupShownScreens = mutableSetOf<String>()

    fun evaluate(
        entryPoints: List<EntryPointData>,
        states: List<EntryPointState>,
        campaigns: List<Campaign>,
        currentScreen: String?
    ): List<EntryPointData> {
        val eligible = entryPoints.filter { ep ->
            ep.visible && !stateStore.isDismissed(ep.id) && isForScreen(ep, currentScreen) &&
                !(ep.mobile?.container?.type in POPUP_TYPES && currentScreen in popupShownScreens)
        }
        val stateById = states.associateBy { it.entrypointId }
        val result = frequencyCap.filter(eligible).sortedWith(CampaignQueue.COMPARATOR).map { ep ->
            stateById[ep.id]?.let {
                ep.copy(visibility = EntryPointVisibility(it.entryPointClicked, it.entryPointCompleteStateViewed))
            } ?: ep
        }
        Log.d(TAG, "evaluate(screen=$currentScreen): ${result.size}/${entryPoints.size} pass, ${campaigns.size} campaigns")
        return result
    }

    fun evaluateForEvent(
        entryPoints: List<EntryPointData>,
        states: List<EntryPointState>,
        campaigns: List<Campaign>,
        eventName: String,
        currentScreen: String?
    ): List<EntryPointData> =
        evaluate(eventMatcher.filter(entryPoints, eventName), states, campaigns, currentScreen)

    /** Counts an impression for the show cap and stamps the entry point's last shown day. */
    fun onEntryPointShown(entryPointId: String, containerType: String) {
        stateStore.incrementShowCount(entryPointId)
        stateStore.setLastShownDate(entryPointId, FrequencyCap.todayDateString())
    }

    fun onPopupShown(screenName: String) {
        popupShownScreens.add(screenName)
    }

    fun resetPopupDedup() {
        popupShownScreens.clear()
    }

    fun onSignOut() {
        resetPopupDedup()
    }

    // An entry point with no screen lists shows everywhere; otherwise the screen must be listed
    // and not disallowed.
    private fun isForScreen(ep: EntryPointData, screen: String?): Boolean {
        val displayScreens = ep.mobile?.displayScreen.orEmpty()
        val android = ep.mobile?.container?.android
        val allowed = android?.allowedActitivityList.orEmpty()
        return (displayScreens.isEmpty() || screen in displayScreens) &&
            (allowed.isEmpty() || screen in allowed) &&
            screen !in android?.disallowedActitivityList.orEmpty()
    }
}
