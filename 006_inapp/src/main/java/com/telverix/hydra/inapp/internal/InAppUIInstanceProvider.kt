/*
 * Hands out one InAppUICache per account id of the given config, creating it on first request
 * inside a lock on the InAppUICache class, so later calls for that account return the same cache.
 */
package com.telverix.hydra.inapp.internal

import com.telverix.hydra.android.sdk.HydraConfig

internal object InAppUIInstanceProvider {

    private val caches = mutableMapOf<String, InAppUICache>()

    fun getCacheForInstance(config: HydraConfig): InAppUICache {
        var cache = caches[config.accountId]
        if (cache == null) {
            synchronized(InAppUICache::class.java) {
                cache = caches[config.accountId] ?: InAppUICache()
                caches[config.accountId] = cache!!
            }
        }
        return cache!!
    }
}
