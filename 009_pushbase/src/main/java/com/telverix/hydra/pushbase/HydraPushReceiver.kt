package com.telverix.hydra.pushbase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.utils.Constants

/**
 * Receives a notification's broadcasts: its dismissal, and the carousel's arrows and timer, which
 * show it again with the previous or next image.
 */
class HydraPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a payload is ignored, whatever its action.
        val payload = intent.getParcelableExtra<NotificationPayload>(Constants.HYDRA_NOTIFICATION_PAYLOAD) ?: return
        when (intent.action) {
            Constants.INTENT_ACTION_NOTIFICATION_DISMISS ->
                HydraPushBaseManager.getMessageHandler(context)?.onNotificationDismissed(context, payload)
            Constants.INTENT_ACTION_NOTIFICATION_CLICK_LEFT -> showImage(context, payload, -1)
            // The auto-carousel timer steps forward, just as the right arrow does.
            Constants.INTENT_ACTION_NOTIFICATION_CLICK_RIGHT, Constants.AUTO_CAROUSEL -> showImage(context, payload, 1)
        }
    }

    /** Re-renders the same notification, silently, with the image [step] places away. */
    private fun showImage(context: Context, payload: NotificationPayload, step: Int) {
        val count = payload.notificationExpandedDetails?.media?.size ?: 0
        // With no media there is nothing to show. Returning here also keeps floorMod from dividing
        // by zero.
        if (count == 0) return
        // The bundle is a copy, so the received payload keeps its own index.
        val bundle = Bundle(payload.payload)
        bundle.putBoolean(Constants.KEY_IS_RE_NOTIFICATION, false)
        // floorMod wraps in both directions. With 3 images, index 0 with step -1 gives 2, and
        // index 2 with step +1 gives 0.
        bundle.putInt(Constants.KEY_IMAGE_INDEX, Math.floorMod(payload.payload.getInt(Constants.KEY_IMAGE_INDEX, 0) + step, count))
        PushHelper.handlePushPayload(context, bundle)
    }
}
