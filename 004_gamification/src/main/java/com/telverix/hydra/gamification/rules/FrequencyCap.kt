package com.telverix.hydra.gamification.rules

import android.util.Log

import com.telverix.hydra.gamification.interfaces.IGamificationStateStore
import com.telverix.hydra.gamification.model.EntryPointData

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Evaluates and enforces per-entry-point show limits.
 *
 * Three modes:
 * 1. conditions.showCount.count configured + dailyRefresh=true:
 *    Resets the count when the last shown date differs from today.
 *    e.g. "Show max 3 times per day" → showCount = {count: 3, dailyRefresh: true}
 *
 * 2. conditions.showCount.count configured + dailyRefresh=false/absent:
 *    Caps at N total impressions.
 *    e.g. "Show max 5 times total" → showCount = {count: 5}
 *
 * 3. No showCount config → unlimited (no cap enforced).
 *
 * Safe-by-default: if the field is absent the container keeps displaying.
 */
class FrequencyCap(private val stateStore: IGamificationStateStore) {

    companion object {
        private const val TAG = "GamificationRuleEngine"

        /** Returns today's date as "yyyy-MM-dd" for day-change comparison. */
        internal fun todayDateString(): String {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps digits ASCII so stored and current dates compare as plain strings.
            // The date uses the device's default time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return fmt.format(Date())
        }
    }

    /**
     * Returns the subset of [entryPoints] that have not exhausted their show count.
     * Also performs the daily reset if dailyRefresh is set and the calendar day has changed.
     */
    fun filter(entryPoints: List<EntryPointData>): List<EntryPointData> {
        // Today is read once so every entry point in one pass is judged against the same day, even
        // across midnight.
        val today = todayDateString()
        return entryPoints.filter { ep -> isWithinCap(ep, today) }
    }

    private fun isWithinCap(ep: EntryPointData, today: String): Boolean {
        val showCount = ep.mobile?.conditions?.showCount ?: run {
            // No showCount config → unlimited (safe by default)
            Log.d(TAG, "  [FreqCap] PASS id=${ep.id} name=${ep.name}: no showCount config (unlimited)")
            return true
        }
        val containerType = ep.mobile?.container?.type ?: "UNKNOWN"

        // ── Daily-refresh reset ────────────────────────────────────────────
        // When dailyRefresh=true, reset the impression counter once the calendar
        // day changes so the container reappears every day up to `count` times.
        if (showCount.dailyRefresh == true) {
            // The last shown date is kept per entry point id, as the counter it resets is. One last
            // shown before that reads its container type's date, which older versions kept.
            val lastShownDate = stateStore.getLastShownDate(ep.id) ?: stateStore.getLastShownDate(containerType)
            // A null date means nothing has been shown yet, so there is nothing to reset.
            if (lastShownDate != null && lastShownDate != today) {
                Log.d(TAG, "  [FreqCap] Resetting count for id=${ep.id}: dailyRefresh=true, lastDate=$lastShownDate today=$today")
                stateStore.resetShowCount(ep.id)
            }
        }

        val currentCount = stateStore.getShowCount(ep.id)
        val cap = showCount.count
        // A cap of 0 rejects every time; with cap 3, counts 0, 1 and 2 pass and 3 rejects.
        val passed = currentCount < cap
        if (passed) {
            Log.d(TAG, "  [FreqCap] PASS id=${ep.id} name=${ep.name}: shown=$currentCount cap=$cap")
        } else {
            Log.d(TAG, "  [FreqCap] REJECT id=${ep.id} name=${ep.name}: shown=$currentCount >= cap=$cap")
        }
        return passed
    }
}
