/*
 * Declares the suspending operations an event queue must implement: adding, queueing, scheduling
 * and flushing events per EventType, synchronously or asynchronously, with a nullable Context.
 */
package com.telverix.hydra.android.sdk.event

import android.content.Context

abstract class BaseEventQueueManager {
    abstract suspend fun queueEvent(context: Context?, event: Event, eventType: EventType)

    abstract suspend fun scheduleQueueFlush(context: Context?, eventType: EventType)

    abstract suspend fun flush()

    abstract suspend fun addToQueue(context: Context?, event: Event, eventType: EventType)

    abstract suspend fun flushQueueSync(context: Context?, eventType: EventType)

    abstract suspend fun flushQueueAsync(context: Context?, eventType: EventType)
}
