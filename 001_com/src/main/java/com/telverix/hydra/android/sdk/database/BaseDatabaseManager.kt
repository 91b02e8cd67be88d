/*
 * Abstract base whose subclasses queue an event with its type into the database; context may be
 * null.
 */
package com.telverix.hydra.android.sdk.database

import android.content.Context
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventType

abstract class BaseDatabaseManager {
    abstract suspend fun queueEventToDB(
        context: Context?,
        event: Event,
        eventType: EventType
    )
}
