/*
 * Holds the message-click listener for one account; null means none is registered.
 */
package com.telverix.hydra.inbox.ui.internal

import com.telverix.hydra.inbox.ui.listener.OnMessageClickListener

internal class InboxUICache {

    var clickListener: OnMessageClickListener? = null
}
