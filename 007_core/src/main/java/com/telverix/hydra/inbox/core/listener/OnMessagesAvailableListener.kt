package com.telverix.hydra.inbox.core.listener

import com.telverix.hydra.inbox.core.model.InboxMessage

/** Gets the inbox messages the app asked for, on the main thread. */
fun interface OnMessagesAvailableListener {
    /**
     * Gets an empty list for another user or an unsupported state.
     */
    fun onMessagesAvailable(inboxMessages: List<InboxMessage>)
}
