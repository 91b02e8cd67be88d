/*
 * Declares the persistence the SDK relies on across sessions: credentials and identifiers,
 * per-entry-point display bookkeeping, and cached backend data kept as raw JSON strings. How and
 * where values are stored is left to implementations.
 */
package com.telverix.hydra.gamification.interfaces

/**
 * Persists SDK state between app sessions.
 */
interface IGamificationStateStore {
    fun saveToken(token: String)
    fun getToken(): String?
    fun clearToken()

    fun saveUserId(userId: String)
    fun getUserId(): String?

    fun saveClientId(clientId: String)
    fun getClientId(): String?

    fun getShowCount(entryPointId: String): Int
    fun incrementShowCount(entryPointId: String)
    fun resetShowCount(entryPointId: String)

    fun getLastShownDate(key: String): String?
    fun setLastShownDate(key: String, date: String)

    fun isDismissed(entryPointId: String): Boolean
    fun setDismissed(entryPointId: String)

    fun getCachedEntryPoints(): String?
    fun saveCachedEntryPoints(json: String)

    fun getCachedCampaigns(): String?
    fun saveCachedCampaigns(json: String)

    /**
     * Takes a key and returns a Long, so each sync target keeps its own timestamp.
     */
    fun getLastSyncTime(key: String): Long
    fun setLastSyncTime(key: String, time: Long)

    fun saveWalletUrl(url: String)
    fun getWalletUrl(): String?

    fun saveCapToken(token: String)
    fun getCapToken(): String?

    fun clearAll()
}
