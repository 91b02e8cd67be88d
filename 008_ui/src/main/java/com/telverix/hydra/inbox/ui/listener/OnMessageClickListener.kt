/*
 * Callback for a click on a message action, returning a Boolean.
 */
package com.telverix.hydra.inbox.ui.listener

import android.content.Context
import com.telverix.hydra.inbox.core.model.Action

interface OnMessageClickListener {
  fun onMessageClick(context: Context, action: Action): Boolean
}
