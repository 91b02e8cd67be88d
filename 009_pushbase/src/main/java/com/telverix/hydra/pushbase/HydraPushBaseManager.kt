package com.telverix.hydra.pushbase

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.pushbase.analytics.PushBaseTrackingManager
import com.telverix.hydra.pushbase.dlr.DLRWorkManagerInitializer
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.listener.NotificationPermissionListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The push module's shared parts: one message handler for the app's listeners, and the default
 * SDK instance's tracking manager and inbox store.
 */
internal object HydraPushBaseManager {
    /**
     * Copy-on-write lists allow registering while a push is handed out on another thread without a
     * ConcurrentModificationException. The handler gets this same list, so later registrations
     * reach it.
     */
    val listeners = CopyOnWriteArrayList<HydraPushNotificationListener>()
    val permissionListeners = CopyOnWriteArraySet<NotificationPermissionListener>()
    private var messageHandler: PushMessageHandler? = null

    /**
     * Null until the SDK has its default instance. The tracking manager is set on every call, so a
     * tap or dismissal handled in a new process is still reported; the report sync is scheduled
     * again after a sign-out cancelled it.
     */
    @Synchronized
    fun getMessageHandler(context: Context): PushMessageHandler? {
        // With no default instance nothing is scheduled or created.
        HydraAPI.getDefaultInstance(context) ?: return null
        // The application context is used so that no activity is held.
        DLRWorkManagerInitializer.initialize(context.applicationContext)
        // Only one handler exists per process. @Synchronized stops two first calls made at the
        // same time from each creating one.
        val handler = messageHandler ?: PushMessageHandler(listeners).also { messageHandler = it }
        handler.trackingManager = getTrackingManager(context)
        return handler
    }

    fun getTrackingManager(context: Context): PushBaseTrackingManager? =
        HydraAPI.getDefaultInstance(context)?.coreState?.analyticManager?.let {
            // Each call builds a new tracking manager over the default instance's analytics
            // manager.
            PushBaseTrackingManager(it, context.applicationContext)
        }

    fun getDBManager(context: Context): DBManager? =
        HydraAPI.getDefaultInstance(context)?.coreState?.databaseManager

    fun cleanupDLRWorkManager(context: Context) = DLRWorkManagerInitializer.cleanup(context)
}
