package com.telverix.hydra.inbox.core.internal

import android.content.Context

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.inbox.core.listener.OnMessagesAvailableListener
import com.telverix.hydra.inbox.core.listener.UnReadCountListener
import com.telverix.hydra.inbox.core.model.InboxMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InboxProcessor {

    private val mutex = Mutex()

    /**
     * Reads run on a new IO coroutine and this returns at once. If launching fails, the listener
     * is served through the Main dispatcher path instead, so it still gets a callback.
     */
    fun fetchInboxMessages(
        context: Context,
        listener: OnMessagesAvailableListener
    ) {
        // The catch covers only starting the coroutine; exceptions thrown inside a launched block
        // are not caught here. The same holds for every launch-wrapping try below.
        try {
            CoroutineScope(Dispatchers.IO).launch {
                fetchInboxMessagesInternal(context, listener)
            }
        } catch (e: Exception) {
            Logger.v("fetchInboxMessages() : $e")
            CoroutineScope(Dispatchers.Main).launch {
                fetchInboxMessagesOnMainInternal(listener)
            }
        }
    }

    suspend fun getUnReadMessagesCount(
        context: Context,
        listener: UnReadCountListener,
    ) {
        try {
            // The mutex serializes count queries, and the listener is called while the lock is
            // still held.
            mutex.withLock {
                // With no DB manager the count is 0. A missing CUID or account id is passed as an
                // empty string.
                val unReadCount = InboxCoreProvider.getDBManager(context)?.getUnreadMessageCount(
                    SharedPrefsHelper.read("CUID", ""),
                    HydraAPI.defaultConfig?.accountId ?: ""
                ) ?: 0
                listener.onCountAvailable(unReadCount)
            }
        } catch (e: Exception) {
            Logger.v("getUnReadMessagesCount() : $e")
            // Any failure is reported to the listener as a zero count, so the caller always gets
            // an answer.
            listener.onCountAvailable(0)
        }
    }

    fun deleteInboxMessage(context: Context, inboxMessage: InboxMessage) {

        try {
            CoroutineScope(Dispatchers.IO).launch {
                // Deletes by the message's scope under the current CUID and account, not by the
                // entity itself.
                InboxCoreProvider.getDBManager(context)
                    ?.deleteInboxMessageWithScope(
                        scope = inboxMessage.scope,
                        cuid = SharedPrefsHelper.read("CUID", ""),
                        accountId = HydraAPI.defaultConfig?.accountId ?: ""
                    )
                Logger.v("deleteInboxMessageFromDB() : $inboxMessage deleted")
                trackInboxMessageDeleted(context, inboxMessage)
            }
        } catch (e: Exception) {
            Logger.v("deleteInboxMessageFromDB() : $e")
        }
    }

    fun deleteInboxMessageFromDB(context: Context, inboxEntity: InboxEntity) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                InboxCoreProvider.getDBManager(context)
                    ?.deleteInboxMessage(inboxEntity)
                Logger.v("deleteInboxMessageFromDB() : $inboxEntity deleted")
            }
        } catch (e: Exception) {
            Logger.v("deleteInboxMessage() : $e")
        }
    }

    fun deleteAllInboxMessages(context: Context) {

        try {
            CoroutineScope(Dispatchers.IO).launch {
                // Report a delete event for each stored message, then clear them all
                fetchInboxMessages(context, object : OnMessagesAvailableListener {
                    override fun onMessagesAvailable(inboxMessages: List<InboxMessage>) {
                        inboxMessages.forEach { inboxMessage ->
                            trackInboxMessageDeleted(context, inboxMessage)
                        }
                    }
                })
                InboxCoreProvider.getDBManager(context)
                    ?.deleteAllInboxMessages(
                        cuid = SharedPrefsHelper.read("CUID", ""),
                        accountId = HydraAPI.defaultConfig?.accountId ?: ""
                    )
                Logger.v("deleteAllInboxMessages()")
            }
        } catch (e: Exception) {
            Logger.v("deleteAllInboxMessages() : $e")
        }
    }

    fun resetAllInboxMessagesExpandStatus(context: Context, isExpanded: Boolean) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                resetAllInboxMessagesExpandStatusInternal(
                    context,
                    isExpanded
                )
            }
            // This logs right after the launch, before the reset has finished.
            Logger.v("resetAllInboxMessagesExpandStatus")
        } catch (e: Exception) {
            Logger.v("updateExpandedState() : $e")
        }
    }

    fun updateInboxMessageExpandedState(
        context: Context,
        inboxMessage: InboxMessage,
        isExpanded: Boolean
    ) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                updateInboxMessageExpandedStateInternal(context, isExpanded, inboxMessage)
            }
        } catch (e: Exception) {
            Logger.v("updateExpandedState() : $e")
        }
    }

    fun trackInboxMessageClick(context: Context, inboxMessage: InboxMessage) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                trackInboxMessageClickInternal(context, inboxMessage)
            }
            // This runs on the caller's thread and does not wait for the IO work launched above,
            // so the two may finish in either order.
            InboxCoreProvider.getTrackingManager(context)?.logMessageClick(inboxMessage)
        } catch (e: Exception) {
            Logger.v("trackInboxMessageClick() : $e")
        }
    }

    fun trackInboxMessageDeleted(context: Context, inboxMessage: InboxMessage) {
        try {
            // Called directly from IO coroutines and from the fetch listener; the catch keeps a
            // tracking failure from escaping into those callers.
            InboxCoreProvider.getTrackingManager(context)?.logMessageDeleted(inboxMessage)
            Logger.v("trackInboxMessageDeleted() $inboxMessage")
        } catch (e: Exception) {
            Logger.v("trackInboxMessageDeleted() : $e")
        }
    }
}
