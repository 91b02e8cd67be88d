/*
 * Gates every inbox operation on the SDK's stored user state and forwards the permitted calls to
 * the processor obtained from InboxCoreProvider. Each public method first calls isInboxSupported.
 * When that check fails, the fetch and count calls still answer their listeners on the main
 * dispatcher with an empty list or zero, while the mutating and tracking calls return silently. If
 * the provider yields no processor, a call does nothing and its listener gets no reply.
 */
package com.telverix.hydra.inbox.core

import android.content.Context
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.inbox.core.internal.InboxCoreProvider
import com.telverix.hydra.inbox.core.listener.OnMessagesAvailableListener
import com.telverix.hydra.inbox.core.listener.UnReadCountListener
import com.telverix.hydra.inbox.core.model.InboxMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Used through the lazily created companion instance, so the warning flag below is shared by all
 * callers of getInstance.
 */
class HydraInboxCoreApi {

    companion object {
        private var instance: HydraInboxCoreApi? = null

        @JvmStatic
        fun getInstance(): HydraInboxCoreApi {
            // The outer check skips locking once an instance exists; the inner check stops a
            // thread that waited on the lock from creating a second one.
            if (instance == null) {
                synchronized(HydraInboxCoreApi::class.java) {
                    if (instance == null) {
                        instance = HydraInboxCoreApi()
                    }
                }
            }
            return instance!!
        }
    }

    private val tag = "HydraInboxCoreApi"
    /**
     * Limits the unsupported warning to once per run of unsupported checks.
     */
    private var hasLoggedInboxUnsupported = false

    private fun isInboxSupported(): Boolean {
        // Returns before reading preferences and leaves the warning flag unchanged.
        if (!SharedPrefsHelper.isInitialized()) {
            Logger.w(tag, "Hydra SDK not initialized yet, inbox not supported")
            return false
        }

        val userState = SharedPrefsHelper.read("USER_STATE", "")
        // Only these two states enable the inbox; a missing key reads as the default and so counts
        // as unsupported.
        val supported = userState == "MERGED" || userState == "LEGACY_REGISTERED"

        // For example, three unsupported checks in a row log once; a supported check then clears
        // the flag, so the next unsupported check logs again.
        if (!supported && !hasLoggedInboxUnsupported) {
            Logger.w(
                tag,
                "Notification center is not supported in userState=$userState. " +
                    "It is available only after user identification (login/merge)."
            )
            hasLoggedInboxUnsupported = true
        }

        if (supported) {
            hasLoggedInboxUnsupported = false
        }

        return supported
    }

    fun fetchInboxMessages(context: Context, listener: OnMessagesAvailableListener) {
        if (!isInboxSupported()) {
            // The empty reply is posted to the main dispatcher, so the listener is called after
            // this method has returned.
            CoroutineScope(Dispatchers.Main).launch {
                listener.onMessagesAvailable(emptyList())
            }
            return
        }
        InboxCoreProvider.getInboxProcessor()?.fetchInboxMessages(context, listener)
    }

    fun getUnReadMessagesCount(context: Context, listener: UnReadCountListener) {
        if (!isInboxSupported()) {
            CoroutineScope(Dispatchers.Main).launch {
                listener.onCountAvailable(0)
            }
            return
        }
        // On the supported path the processor's count call is also launched on the main
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            InboxCoreProvider.getInboxProcessor()
                ?.getUnReadMessagesCount(context, listener)
        }
    }

    fun deleteInboxMessage(context: Context, inboxMessage: InboxMessage) {
        // Unsupported state makes this and the following mutating and tracking calls silent no-ops
        // with no callback.
        if (!isInboxSupported()) return
        InboxCoreProvider.getInboxProcessor()?.deleteInboxMessage(context, inboxMessage)
    }

    fun deleteInboxMessageFromDB(context: Context, inboxEntity: InboxEntity) {
        if (!isInboxSupported()) return
        InboxCoreProvider.getInboxProcessor()?.deleteInboxMessageFromDB(context, inboxEntity)
    }

    fun deleteAllInboxMessages(context: Context) {
        if (!isInboxSupported()) return
        InboxCoreProvider.getInboxProcessor()?.deleteAllInboxMessages(context)
    }

    /**
     * Reset all inbox messages expand status
     *
     * @param context The application context
     * @param isExpanded Whether the notification should be expanded (true) or collapsed (false)
     */
    fun resetAllInboxMessagesExpandStatus(context: Context, isExpanded: Boolean) {
        if (!isInboxSupported()) return
        InboxCoreProvider.getInboxProcessor()
            ?.resetAllInboxMessagesExpandStatus(context, isExpanded)
    }

    fun updateInboxMessageExpandedState(context: Context, inboxMessage: InboxMessage, isExpanded: Boolean) {
        if (!isInboxSupported()) return
        InboxCoreProvider.getInboxProcessor()
            ?.updateInboxMessageExpandedState(context, inboxMessage, isExpanded)
    }

    fun trackInboxMessageClick(context: Context, inboxMessage: InboxMessage) {
        if (!isInboxSupported()) return
        InboxCoreProvider.getInboxProcessor()
            ?.trackInboxMessageClick(context, inboxMessage)
    }

}
