/*
 * Relays push "received" and "shown" events to the UI as Unit signals on LiveData, while the other
 * overrides only delegate to the listener's default behavior. As a single object, its LiveData is
 * shared by every observer in the process.
 */
package com.telverix.hydra.inbox.ui.viewmodel

import android.content.Context
import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

object PushMessageListener : HydraPushNotificationListener {

    /**
     * postValue keeps only the latest pending value and LiveData replays it to new observers, so
     * rapid events may merge into one signal and a late observer still sees the last one.
     */
    val notificationReceived = MutableLiveData<Unit>()
    val notificationShown = MutableLiveData<Unit>()

    @MainThread
    override fun handleCustomAction(context: Context, payload: String) {
        super.handleCustomAction(context, payload)
    }

    override fun onNotificationReceived(context: Context, payload: NotificationPayload) {
        super.onNotificationReceived(context, payload)
        Logger.v("In sdk listener, notification is received")
        // Posted after the default handling runs, and postValue lets this callback run off the
        // main thread.
        notificationReceived.postValue(Unit)
    }

    override fun onNotificationShown(context: Context, payload: NotificationPayload) {
        super.onNotificationShown(context, payload)
        Logger.v("In sdk listener, notification is shown")
        notificationShown.postValue(Unit)
    }

    @MainThread
    override fun onNotificationClick(
        context: Context,
        payload: NotificationPayload,
        cta: CTA?
    ): Boolean {
        return super.onNotificationClick(context, payload, cta)
    }

    @MainThread
    override fun onNotificationDismissed(context: Context, payload: NotificationPayload) {
        super.onNotificationDismissed(context, payload)
    }


}
