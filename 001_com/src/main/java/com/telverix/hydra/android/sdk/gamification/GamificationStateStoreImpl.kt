/*
 * Stores gamification state through SharedPrefsHelper under keys that all start with
 * gamification_, so clearAll can find and remove them. Strings are read back with an empty
 * default, which the getters turn into null. Counts default to 0, dismissal to false and sync
 * times to 0L. Per-entry-point values build their key from the caller's id plus a fixed suffix.
 */
package com.telverix.hydra.android.sdk.gamification

import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.gamification.interfaces.IGamificationStateStore

internal class GamificationStateStoreImpl : IGamificationStateStore {

    companion object {
        private const val PREFIX = "gamification_"
        private const val KEY_TOKEN = "${PREFIX}token"
    }

    override fun saveToken(token: String) {
        SharedPrefsHelper.write(KEY_TOKEN, token)
    }

    /**
     * A saved empty token also reads back as null, so it cannot be told apart from no token.
     */
    override fun getToken(): String? = SharedPrefsHelper.read(KEY_TOKEN, "").ifEmpty { null }

    override fun clearToken() {
        SharedPrefsHelper.remove(KEY_TOKEN)
    }

    override fun saveUserId(userId: String) {
        SharedPrefsHelper.write("${PREFIX}user_id", userId)
    }

    override fun getUserId(): String? = SharedPrefsHelper.read("${PREFIX}user_id", "").ifEmpty { null }

    override fun saveClientId(clientId: String) {
        SharedPrefsHelper.write("${PREFIX}client_id", clientId)
    }

    override fun getClientId(): String? = SharedPrefsHelper.read("${PREFIX}client_id", "").ifEmpty { null }

    /**
     * The key is prefix, id and _count: for id "abc" it is gamification_abc_count, and an unset
     * key reads as 0.
     */
    override fun getShowCount(entryPointId: String): Int =
        SharedPrefsHelper.read("${PREFIX}${entryPointId}_count", 0)

    /**
     * Reads, then writes one more: a stored 2 becomes 3, and an unset count becomes 1.
     */
    override fun incrementShowCount(entryPointId: String) {
        val current = getShowCount(entryPointId)
        SharedPrefsHelper.write("${PREFIX}${entryPointId}_count", current + 1)
    }

    /**
     * Writes 0 instead of removing the key, so getShowCount returns 0 either way.
     */
    override fun resetShowCount(entryPointId: String) {
        SharedPrefsHelper.write("${PREFIX}${entryPointId}_count", 0)
    }

    /**
     * For key "daily" the stored key is gamification_daily_DATE, and the date text is kept as
     * given.
     */
    override fun getLastShownDate(key: String): String? =
        SharedPrefsHelper.read("${PREFIX}${key}_DATE", "").ifEmpty { null }

    override fun setLastShownDate(key: String, date: String) {
        SharedPrefsHelper.write("${PREFIX}${key}_DATE", date)
    }

    /**
     * No method here sets this back to false; only clearAll removes it.
     */
    override fun isDismissed(entryPointId: String): Boolean =
        SharedPrefsHelper.read("${PREFIX}${entryPointId}_dismissed", false)

    override fun setDismissed(entryPointId: String) {
        SharedPrefsHelper.write("${PREFIX}${entryPointId}_dismissed", true)
    }

    override fun getCachedEntryPoints(): String? =
        SharedPrefsHelper.read("${PREFIX}entrypoints_cache", "").ifEmpty { null }

    override fun saveCachedEntryPoints(json: String) {
        SharedPrefsHelper.write("${PREFIX}entrypoints_cache", json)
    }

    override fun getCachedCampaigns(): String? =
        SharedPrefsHelper.read("${PREFIX}campaigns_cache", "").ifEmpty { null }

    override fun saveCachedCampaigns(json: String) {
        SharedPrefsHelper.write("${PREFIX}campaigns_cache", json)
    }

    override fun getLastSyncTime(key: String): Long =
        SharedPrefsHelper.read("${PREFIX}${key}_lastSyncTime", 0L)

    override fun setLastSyncTime(key: String, time: Long) {
        SharedPrefsHelper.write("${PREFIX}${key}_lastSyncTime", time)
    }

    override fun saveWalletUrl(url: String) {
        SharedPrefsHelper.write("${PREFIX}wallet_url", url)
    }

    override fun getWalletUrl(): String? =
        SharedPrefsHelper.read("${PREFIX}wallet_url", "").ifEmpty { null }

    override fun saveCapToken(token: String) {
        SharedPrefsHelper.write("${PREFIX}cap_token", token)
    }

    override fun getCapToken(): String? =
        SharedPrefsHelper.read("${PREFIX}cap_token", "").ifEmpty { null }

    override fun clearAll() {
        // Returns without touching storage when the helper is not initialized. Otherwise it copies
        // the key set to a list before removing, so removal does not run over the live map.
        if (!SharedPrefsHelper.isInitialized()) return
        SharedPrefsHelper.encryptedSharedPrefs.all.keys.toList()
            .filter { it.startsWith(PREFIX) }
            .forEach { SharedPrefsHelper.remove(it) }
    }
}
