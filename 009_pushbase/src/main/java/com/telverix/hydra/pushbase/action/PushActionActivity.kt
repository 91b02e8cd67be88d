package com.telverix.hydra.pushbase.action

import android.app.Activity
import android.os.Bundle
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.utils.Constants

/**
 * Opened by a tap on a notification or on one of its buttons: reports the click, lets the app's
 * listeners or [RedirectionHandler] open its target, removes the notification and finishes.
 */
class PushActionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val payload = intent.getParcelableExtra<NotificationPayload>(Constants.HYDRA_NOTIFICATION_PAYLOAD)
        val cta = intent.getParcelableExtra<CTA>(Constants.HYDRA_NOTIFICATION_ACTION)
        val handler = HydraPushBaseManager.getMessageHandler(this)
        // Without a handler, which means no default SDK instance, the link still opens, but the
        // click is not reported and the notification stays.
        if (payload != null && extras != null && handler != null) {
            if (cta != null) handler.onActionClick(this, payload, cta) else handler.onNotificationClick(this, payload)
            // The notification is removed even when a listener took the click.
            handler.dismissNotificationAfterClick(this, extras)
        } else if (payload != null) {
            // A plain tap carries no button CTA, so the body's CTA is used.
            RedirectionHandler().onHandleRedirection(this, payload, cta ?: payload.notificationBody.cta)
        }
        // The activity finishes on every path, so it never remains on screen.
        finish()
    }
}
