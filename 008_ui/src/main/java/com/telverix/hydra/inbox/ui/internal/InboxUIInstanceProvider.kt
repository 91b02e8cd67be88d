/*
 * Keeps one inbox cache per account id.
 */
package com.telverix.hydra.inbox.ui.internal

import com.telverix.hydra.android.sdk.HydraConfig

internal object InboxUIInstanceProvider {

    private val cacheMap = mutableMapOf<String, InboxUICache>()

    fun getCacheForInstance(config: HydraConfig): InboxUICache {
        // A hit skips the lock. On a miss, the map is checked again under the lock, so concurrent
        // callers get the same cache.
        return cacheMap[config.accountId] ?: synchronized(InboxUICache::class.java){
            (cacheMap[config.accountId] ?: InboxUICache()).also {
                cacheMap[config.accountId] = it
            }
        }
    }

    /**
     * Callers get the live map itself.
     */
    fun getCaches(): MutableMap<String, InboxUICache> {
        return cacheMap
    }
}
