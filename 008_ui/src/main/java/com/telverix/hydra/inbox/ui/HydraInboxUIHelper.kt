/*
 * Lets the app register a message-click listener, which is stored in the inbox cache of the
 * default config's account. The helper itself is a lazily created singleton.
 */
package com.telverix.hydra.inbox.ui

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.inbox.ui.internal.InboxUIInstanceProvider
import com.telverix.hydra.inbox.ui.listener.OnMessageClickListener

class HydraInboxUIHelper private constructor() {
    private val tag = "HydraInboxUIHelper"

    private fun registerOnMessageClickListener(
        listener: OnMessageClickListener?,
        config: HydraConfig
    ) {
        // Listeners are kept per account id, so a later call for the same account replaces the
        // earlier one, and null clears it.
        val cache = InboxUIInstanceProvider.getCacheForInstance(config)
        cache.clickListener = listener
    }

    fun registerOnMessageClickListener(listener: OnMessageClickListener?) {
        // Without a default config the call returns silently and the listener is not stored.
        val config = HydraAPI.defaultConfig ?: return
        registerOnMessageClickListener(listener, config)
    }

    companion object {
        private var instance: HydraInboxUIHelper? = null

        @JvmStatic
        fun getInstance(): HydraInboxUIHelper {
            var result = instance
            if (result == null) {
                result = synchronized(HydraInboxUIHelper::class.java) {
                    val created = instance ?: HydraInboxUIHelper()
                    instance = created
                    created
                }
            }
            return result
        }
    }
}
