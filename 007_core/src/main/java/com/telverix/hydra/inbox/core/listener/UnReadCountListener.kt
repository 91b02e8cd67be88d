package com.telverix.hydra.inbox.core.listener

/** Gets the number of unread inbox messages. */
fun interface UnReadCountListener {
    /**
     * Gets zero when the user's state has no inbox.
     */
    fun onCountAvailable(count: Int)
}
