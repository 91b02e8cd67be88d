/*
 * Connects inbox UI calls to the database manager and tracking manager that InboxCoreProvider
 * supplies. Most public methods start a new IO-dispatched coroutine and return at once, so callers
 * get results only through listeners. Fetched message lists are always delivered to the listener
 * on the main thread. Each database call is filtered by the CUID from shared preferences and the
 * account id from HydraAPI.defaultConfig; both become an empty string when they are absent. Only
 * the unread count is a suspend function, and only it takes the mutex.
 */
package com.telverix.hydra.inbox.core.internal

import android.content.Context

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.inbox.core.listener.OnMessagesAvailableListener
import com.telverix.hydra.inbox.core.listener.UnReadCountListener
import com.telverix.hydra.inbox.core.model.InboxMessage
import com.telverix.hydra.inbox.core.model.MarshallingHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class InboxProcessor {

    /**
     * Guards only the unread-count query. Concurrent getUnReadMessagesCount calls on the same
     * instance therefore query and report one at a time. No other method takes this lock.
     */
    private val mutex = Mutex()

    /**
     * Returns at once. The query runs in a new IO coroutine, and the listener is called later on
     * the main thread with at most the configured inbox size of messages.
     */
    fun fetchInboxMessages(
        context: Context,
        listener: OnMessagesAvailableListener
    ) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                fetchInboxMessagesInternal(context, listener)
            }
        } catch (e: Exception) {
            Logger.v("fetchInboxMessages() : $e")
            // Reached only if starting the coroutine throws. The listener still gets a callback,
            // with an empty list on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                fetchInboxMessagesOnMainInternal(listener)
            }
        }
    }

    /**
     * Suspends in the caller's context instead of launching its own coroutine. The listener is
     * therefore called on whatever thread the caller is using.
     */
    suspend fun getUnReadMessagesCount(
        context: Context,
        listener: UnReadCountListener,
    ) {
        try {
            mutex.withLock {
                // A missing DB manager gives 0 through the trailing elvis, and an exception also
                // reports 0. The listener gets a count even when there is no database.
                val unReadCount = InboxCoreProvider.getDBManager(context)?.getUnreadMessageCount(
                    SharedPrefsHelper.read("CUID", ""),
                    HydraAPI.defaultConfig?.accountId ?: ""
                ) ?: 0
                listener.onCountAvailable(unReadCount)
            }
        } catch (e: Exception) {
            Logger.v("getUnReadMessagesCount() : $e")
            listener.onCountAvailable(0)
        }
    }

    /**
     * Deletes rows by the message's scope for the current CUID and account, then records a delete
     * event. Tracking runs in the same IO coroutine, only after the DB call returns.
     */
    fun deleteInboxMessage(context: Context, inboxMessage: InboxMessage) {

        try {
            CoroutineScope(Dispatchers.IO).launch {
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

    /**
     * Removes the given entity and records no analytics event, unlike deleteInboxMessage.
     */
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
                // Report a delete event for each stored message, read before they are cleared
                fetchInboxMessagesInternal(context, object : OnMessagesAvailableListener {
                    override fun onMessagesAvailable(inboxMessages: List<InboxMessage>) {
                        inboxMessages.forEach { inboxMessage ->
                            trackInboxMessageDeleted(context, inboxMessage)
                        }
                    }
                })
                // Runs only after the fetch has returned. fetchInboxMessagesInternal waits on the
                // main thread until the listener finishes, so delete events are pushed while the
                // rows still exist. Only messages the size-capped fetch returned get an event.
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

    /**
     * Issues one update per message returned by the size-capped fetch, not a single bulk update.
     */
    fun resetAllInboxMessagesExpandStatus(context: Context, isExpanded: Boolean) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                resetAllInboxMessagesExpandStatusInternal(
                    context,
                    isExpanded
                )
            }
            // Logged as soon as the coroutine is launched, before any row is updated.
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

    /**
     * The read-status write is launched on IO, while the click event is pushed at once on the
     * caller's thread. The event therefore does not wait for the DB write.
     */
    fun trackInboxMessageClick(context: Context, inboxMessage: InboxMessage) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                trackInboxMessageClickInternal(context, inboxMessage)
            }
            InboxCoreProvider.getTrackingManager(context)?.logMessageClick(inboxMessage)
        } catch (e: Exception) {
            Logger.v("trackInboxMessageClick() : $e")
        }
    }

    /**
     * Runs on the calling thread. Exceptions from the tracking manager are logged and swallowed,
     * so a loop such as the one in deleteAllInboxMessages continues.
     */
    fun trackInboxMessageDeleted(context: Context, inboxMessage: InboxMessage) {
        try {
            InboxCoreProvider.getTrackingManager(context)?.logMessageDeleted(inboxMessage)
            Logger.v("trackInboxMessageDeleted() $inboxMessage")
        } catch (e: Exception) {
            Logger.v("trackInboxMessageDeleted() : $e")
        }
    }


    private suspend fun fetchInboxMessagesInternal(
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
        // When no DB manager exists the entity list is null, and it is passed on to
        // convertToInboxMessages as it is.
        val inboxMessages = MarshallingHelper.convertToInboxMessages(inboxMessagesEntity)
        // Switching to Main suspends this IO coroutine until the listener returns.
        // deleteAllInboxMessages relies on that to order tracking before the delete.
        withContext(Dispatchers.Main) {
            listener.onMessagesAvailable(inboxMessages)
        }
    }

    /**
     * Calls the listener directly. The main thread comes from the Main-dispatched launch in
     * fetchInboxMessages.
     */
    private suspend fun fetchInboxMessagesOnMainInternal(listener: OnMessagesAvailableListener) {
        listener.onMessagesAvailable(emptyList())
    }

    private suspend fun resetAllInboxMessagesExpandStatusInternal(context: Context, isExpanded: Boolean) {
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
            // Uses only each entity's scope. The DB manager is looked up and the CUID is read
            // again for every row.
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
     * Stores the message's own isRead value for its scope. The flag is written as received, not
     * forced to true.
     */
    private suspend fun trackInboxMessageClickInternal(context: Context, inboxMessage: InboxMessage) {
        InboxCoreProvider.getDBManager(context)?.updateInboxMessageReadStatus(
            isRead = inboxMessage.isRead,
            scope = inboxMessage.scope,
            customUniqueIdentifier = SharedPrefsHelper.read("CUID", ""),
            accountId = HydraAPI.defaultConfig?.accountId ?: ""
        )
    }

    private suspend fun updateInboxMessageExpandedStateInternal(
        context: Context,
        isExpanded: Boolean,
        inboxMessage: InboxMessage
    ) {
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
