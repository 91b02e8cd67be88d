/*
 * Fetches the visitor-tracking flag from the network, keeps it in memory and in shared
 * preferences, and falls back to the stored value or false when fetching fails. fetchVisitorConfig
 * fills the in-memory field. isVisitorTrackingEnabled reads that field, then preferences, then
 * false, so it also works before any fetch.
 */
package com.telverix.hydra.android.sdk.config

import android.content.Context
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.anonymous.NonRetriableException
import kotlinx.coroutines.delay

internal class ConfigManager(private val context: Context) {

    /**
     * Null until a fetch succeeds or the cache fallback runs in this instance.
     */
    private var visitorTrackingEnabled: Boolean? = null

    companion object {
        private const val TAG = "ConfigManager"
        private const val VISITOR_TRACKING_ENABLED_KEY = "VISITOR_TRACKING_ENABLED"
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 1000L
    }

    suspend fun fetchVisitorConfig(networkManager: NetworkManager): Boolean {
        var lastException: Exception? = null
        repeat(MAX_RETRIES) { attempt ->
            try {
                val configData = networkManager.fetchVisitorConfig()
                visitorTrackingEnabled = configData.visitorTrackingEnabled
                // Persisted so later fallbacks can use it.
                SharedPrefsHelper.write(VISITOR_TRACKING_ENABLED_KEY, configData.visitorTrackingEnabled)

                // Cache loginIdentifierType if present in configs
                (configData.configs["loginIdentifierType"] as String?)
                    ?.ifBlank { null }
                    ?.let {
                        // A blank value counts as absent, so any previously stored identifier type
                        // is kept.
                        SharedPrefsHelper.write("LOGIN_IDENTIFIER_TYPE", it)
                    }

                Logger.d("ConfigManager: Config fetched: visitorTrackingEnabled=${configData.visitorTrackingEnabled}")
                return configData.visitorTrackingEnabled
            } catch (e: NonRetriableException) {
                // Ends the loop at once and returns false without consulting the cache.
                Logger.e("ConfigManager: Config fetch non-retriable error ${e.responseCode}, giving up")
                return false
            } catch (e: Exception) {
                lastException = e
                Logger.e("ConfigManager: Config fetch attempt ${attempt + 1} failed", e)
                if (attempt < MAX_RETRIES - 1) {
                    // Waits 1000 ms after the first failure and 2000 ms after the second, with no
                    // wait after the third.
                    delay(RETRY_DELAY_MS * (attempt + 1)) // Linear backoff
                }
            }
        }

        // All retries exhausted, try cached value
        val cachedValue = getCachedVisitorTrackingEnabled()
        // Reached only when all three attempts threw retriable exceptions.
        if (cachedValue != null) {
            visitorTrackingEnabled = cachedValue
            Logger.w("ConfigManager: Using cached isVisitorTrackingEnabled after retries")
            return cachedValue
        }

        // No cached value, default to false
        Logger.w("ConfigManager: No cached value, defaulting to false", lastException)
        return false
    }

    fun isVisitorTrackingEnabled(): Boolean {
        return visitorTrackingEnabled ?: getCachedVisitorTrackingEnabled() ?: false
    }

    /**
     * The contains check tells an unset key apart from a stored false, which a read with default
     * false cannot do.
     */
    private fun getCachedVisitorTrackingEnabled(): Boolean? {
        return if (SharedPrefsHelper.contains(VISITOR_TRACKING_ENABLED_KEY)) {
            SharedPrefsHelper.read(VISITOR_TRACKING_ENABLED_KEY, false)
        } else {
            null
        }
    }
}
