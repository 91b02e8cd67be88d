/*
 * Holds the inbox list and unread count for the UI as read-only LiveData over private mutable
 * holders, filled from callbacks of the HydraInboxCoreApi singleton. Values are written with
 * postValue, so observers get them on the main thread whatever thread the callback used. Deletes
 * adjust the count or clear both values locally instead of reloading, and tracking a click
 * re-fetches the count. Each call except getUnreadCount catches exceptions and only logs them.
 */
package com.telverix.hydra.inbox.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inbox.core.HydraInboxCoreApi
import com.telverix.hydra.inbox.core.model.InboxMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class InboxViewModel : ViewModel() {

    private val _inboxMessages = MutableLiveData<List<InboxMessage>>()
    val inboxMessages: LiveData<List<InboxMessage>> get() = _inboxMessages

    /**
     * Stays null until getUnreadCount delivers a value, so a decrement before then posts null
     * again.
     */
    private val _unreadCount = MutableLiveData<Int?>()
    val unreadCount: LiveData<Int?> get() = _unreadCount

    private val viewModelJob = Job()
    private val coroutineScope = CoroutineScope(viewModelJob + Dispatchers.Main)

    fun loadInboxMessages(context: Context) {
        try{
            HydraInboxCoreApi.getInstance().fetchInboxMessages(context) { messages ->
                _inboxMessages.postValue(messages)
            }
        }catch(e: Exception){
            Logger.v("loadInboxMessages() error: $e")
        }
    }

    fun getUnreadCount(context: Context){
        HydraInboxCoreApi.getInstance().getUnReadMessagesCount(context){ unReadCount ->
            _unreadCount.postValue(unReadCount)
        }
    }

    fun deleteInboxMessages(context: Context, inboxMessage: InboxMessage){
        try {
            HydraInboxCoreApi.getInstance().deleteInboxMessage(context, inboxMessage)
            if(!inboxMessage.isRead){
                // Decrements the last dispatched count: with 3 unread, deleting an unread message
                // posts 2, while deleting a read one leaves it unchanged.
                _unreadCount.postValue(_unreadCount.value?.minus(1))
            }
        }catch (e: Exception) {
            Logger.v("deleteInboxMessages() error: $e")
        }
    }

    fun deleteAllInboxMessages(context: Context){
        try {
            HydraInboxCoreApi.getInstance().deleteAllInboxMessages(context)
            HydraInboxCoreApi.getInstance().resetAllInboxMessagesExpandStatus(context, false)
            // Clears list and count locally so observers see an empty inbox at once, without a
            // fetch.
            _inboxMessages.postValue(emptyList())
            _unreadCount.postValue(0)
        }catch (e: Exception) {
            Logger.v("deleteAllInboxMessages() error: $e")
        }
    }

    fun trackMessageClick(context: Context, inboxMessage: InboxMessage){
        try {
            HydraInboxCoreApi.getInstance().trackInboxMessageClick(context, inboxMessage)
            // Re-queries the count after tracking, so the unread value follows the core's state.
            getUnreadCount(context)
        }catch (e: Exception) {
            Logger.v("trackMessageClick() error: $e")
        }
    }
}
