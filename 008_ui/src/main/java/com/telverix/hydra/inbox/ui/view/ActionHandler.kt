package com.telverix.hydra.inbox.ui.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inbox.core.model.Action
import com.telverix.hydra.inbox.core.model.CTATYPE
import com.telverix.hydra.inbox.ui.internal.InboxUIInstanceProvider

/**
 * Runs an inbox message's action: the app's click listener first; when it does not handle it, the
 * web link or deep link opens. A failure is logged and never reaches the list.
 */
object ActionHandler {

    fun onActionPerformed(context: Context, action: Action) {
        try {
            Logger.v("onActionPerformed() : $action")
            val config = HydraAPI.defaultConfig
            // Without a default config no listener is asked and the link opens.
            val handled = config != null &&
                InboxUIInstanceProvider.getCacheForInstance(config).clickListener?.onMessageClick(context, action) == true
            // A blank action or the UNKNOWN type opens nothing.
            if (handled || action.type == CTATYPE.UNKNOWN || action.action.isNullOrBlank()) return
            // NEW_TASK is needed because the context may not be an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.action)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Logger.v("onActionPerformed() : $e")
        }
    }
}
