package com.telverix.hydra.gamification.rules

import android.util.Log

import com.telverix.hydra.gamification.interfaces.IGamificationStateStore

/**
 * Determines whether cached data is stale and should be re-synced,
 * based on the configured TTL and the last sync time kept in the
 * [IGamificationStateStore] passed in as a constructor argument.
 */
class FreshnessManager(
    private val stateStore: IGamificationStateStore,
    private val ttlMs: Long = DEFAULT_TTL_MS
) {

    companion object {
        private const val TAG = "GamificationFreshness"
        const val DEFAULT_TTL_MS = 5L * 60 * 1000 // 5 minutes

        /** Cache key for entry points. */
        const val KEY_ENTRY_POINTS = "entrypoints"

        /** Cache key for campaign metadata. */
        const val KEY_CAMPAIGNS = "campaigns"
    }

    /**
     * Returns true when the cached response is stale or has never been fetched.
     */
    fun isStale(cacheKey: String): Boolean {
        val lastSync = stateStore.getLastSyncTime(cacheKey)
        // Zero is treated as "never synced", so a stored time of exactly zero always reads as
        // stale.
        if (lastSync == 0L) {
            Log.d(TAG, "isStale($cacheKey): lastSync=0 (never synced) → STALE")
            return true
        }
        // A clock set backwards gives a negative age, which reads as fresh until the TTL passes
        // again.
        val ageMs = System.currentTimeMillis() - lastSync
        // Strictly greater: with the 5 minute default, an age of exactly 300000 ms is still fresh.
        val stale = ageMs > ttlMs
        Log.d(TAG, "isStale($cacheKey): age=${ageMs / 1000}s ttl=${ttlMs / 1000}s → ${if (stale) "STALE" else "FRESH"}")
        return stale
    }

    /**
     * Returns true when a re-sync is needed.
     *
     * @param force If true, always returns true regardless of cache age.
     */
    fun shouldResync(cacheKey: String, force: Boolean = false): Boolean {
        // With force set, isStale is skipped by short-circuit, so no staleness log is written.
        val result = force || isStale(cacheKey)
        Log.d(TAG, "shouldResync($cacheKey, force=$force) → $result")
        return result
    }

    /**
     * Compares two JSON strings for content equality.
     */
    fun hasContentChanged(oldJson: String?, newJson: String?): Boolean {
        if (oldJson == null && newJson == null) return false
        if (oldJson == null || newJson == null) return true
        // Plain string comparison, so reordered keys or whitespace count as changed.
        return oldJson != newJson
    }
}
