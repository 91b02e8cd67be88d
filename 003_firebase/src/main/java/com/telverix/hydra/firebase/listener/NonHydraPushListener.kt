package com.telverix.hydra.firebase.listener

import com.google.firebase.messaging.RemoteMessage

/**
 * Implemented by the app to receive pushes that Hydra does not own.
 */
interface NonHydraPushListener {
    /**
     * Called when a non-Hydra push notification is received.
     *
     * Note: The app is responsible for displaying the notification if
     * shouldSDKHandleNonHydraNotification returns false.
     *
     * @param remoteMessage The complete RemoteMessage containing all push data from the third-party service
     */
    fun onPushReceived(remoteMessage: RemoteMessage)

    /**
     * Controls whether the Hydra SDK should display the non-Hydra notification.
     *
     * When this method returns true, the Hydra SDK will build and display the complete
     * notification including image support, custom styling, and click handling.
     *
     * When this method returns false, the SDK will not display any notification and
     * your app can either handle display manually or suppress the notification entirely.
     *
     * @param remoteMessage The RemoteMessage being evaluated for SDK handling
     * @return true if Hydra SDK should display the notification, false to disable SDK display
     */
    fun shouldSDKHandleNonHydraNotification(remoteMessage: RemoteMessage): Boolean? = null
}
