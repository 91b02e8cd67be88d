/*
 * Supplies the inbox core's collaborators from the default HydraAPI instance for a context; the
 * tracking and processor getters build a new object on every call and replace the stored field.
 */
package com.telverix.hydra.inbox.core.internal

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.database.DBManager

object InboxCoreProvider {
    private var inboxProcessor: InboxProcessor? = null
    private var trackingManager: TrackingManager? = null

    fun getDBManager(context: Context): DBManager? {
        return HydraAPI.getDefaultInstance(context)?.coreState?.databaseManager
    }

    fun getTrackingManager(context: Context): TrackingManager? {
        // A missing instance or core state still yields a TrackingManager, built with a null
        // analytics manager.
        trackingManager = TrackingManager(HydraAPI.getDefaultInstance(context)?.coreState?.analyticManager)
        return trackingManager
    }

    internal fun getInboxProcessor(): InboxProcessor? {
        inboxProcessor = InboxProcessor()
        return inboxProcessor
    }
}
