package com.telverix.hydra.inbox.core.internal

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.inbox.core.listener.OnMessagesAvailableListener
import com.telverix.hydra.inbox.core.model.InboxMessage
import com.telverix.hydra.inbox.core.model.MarshallingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inbox reads and writes are all keyed by the stored CUID and the default config's account id,
 * each falling back to an empty string when absent.
 */
internal object InboxProcessor {

    internal suspend fun fetchInboxMessages(
        context: Context,
        listener: OnMessagesAvailableListener
    ) {
        // Inbox size falls back to 20 when no notification center config is set
        val inboxMessagesEntity: List<InboxEntity>? =
            InboxCoreProvider.getDBManager(context = context)?.getAllInboxMessages(
                customUniqueIdentifier = SharedPrefsHelper.read(
                    key = "CUID",
                    defaultValue = ""
                ),
                accountId = HydraAPI.defaultConfig?.accountId ?: "",
                inboxSize = HydraAPI.defaultConfig?.notificationCenterConfig?.notificationCenterOffset
                    ?: 20
            )
        // A missing database manager yields a null entity list, which is handed to the converter
        // as is.
        val inboxMessages = MarshallingHelper.convertToInboxMessages(inboxMessagesEntity)
        // The listener is always invoked on the main thread, so it may touch UI directly.
        withContext(Dispatchers.Main) {
            listener.onMessagesAvailable(inboxMessages)
        }
    }

    /**
     * Unlike fetchInboxMessages, this calls the listener on whatever dispatcher the caller is
     * using.
     */
    internal suspend fun notifyEmptyMessages(listener: OnMessagesAvailableListener) {
        listener.onMessagesAvailable(emptyList())
    }

    internal suspend fun resetAllInboxMessagesExpandStatus(context: Context, isExpanded: Boolean) {
            val inboxMessagesEntity =
                InboxCoreProvider.getDBManager(context)?.getAllInboxMessages(
                    customUniqueIdentifier = SharedPrefsHelper.read(
                        "CUID",
                        ""
                    ),
                    accountId = HydraAPI.defaultConfig?.accountId ?: "",
                    inboxSize = HydraAPI.defaultConfig?.notificationCenterConfig?.notificationCenterOffset
                        ?: 20
                )
            // Each listed message is updated one at a time by scope, so only messages inside the
            // inbox size limit (default 20) are reset.
            inboxMessagesEntity?.forEach { inboxMessage ->
                InboxCoreProvider.getDBManager(context)?.updateInboxMessageExpandStatus(
                    isExpanded = isExpanded,
                    scope = inboxMessage.scope,
                    customUniqueIdentifier = SharedPrefsHelper.read(
                        key = "CUID",
                        defaultValue = ""
                    ),
                    accountId = HydraAPI.defaultConfig?.accountId ?: ""
                )
            }
        }


    /**
     * The stored read flag is set to the message's current isRead value, so the caller must set it
     * before calling.
     */
    internal suspend fun trackInboxMessageClick(context: Context, inboxMessage: InboxMessage) {
        InboxCoreProvider.getDBManager(context)?.updateInboxMessageReadStatus(
            isRead = inboxMessage.isRead,
            scope = inboxMessage.scope,
            customUniqueIdentifier = SharedPrefsHelper.read("CUID", ""),
            accountId = HydraAPI.defaultConfig?.accountId ?: ""
        )
    }

    internal suspend fun updateInboxMessageExpandedState(
        context: Context,
        isExpanded: Boolean,
        inboxMessage: InboxMessage
    ) {
        // Only the row matching this message's scope, CUID and account is changed.
        InboxCoreProvider.getDBManager(context)?.updateInboxMessageExpandStatus(
            isExpanded = isExpanded,
            scope = inboxMessage.scope,
            customUniqueIdentifier = SharedPrefsHelper.read(
                key = "CUID",
                defaultValue = ""
            ),
            accountId = HydraAPI.defaultConfig?.accountId ?: ""
        )
    }
}
