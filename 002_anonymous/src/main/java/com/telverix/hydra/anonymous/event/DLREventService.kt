/*
 * Queues DLR events through the event manager under the current visitor session, then later
 * uploads the stored unsynced events to the server in batches. trackDLREvent only queues and makes
 * no network call. flushDLREvents reads up to BATCH_LIMIT unsynced events at a time from dbManager
 * and wraps them in a DLREventRequest with system data and visitor and user identifiers.
 * sendWithRetry posts that request and marks its events synced. The JSON event data is turned into
 * nested maps and lists by parseAttributes and its helpers.
 */
package com.telverix.hydra.anonymous.event

import android.util.Log
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.DLREventItem
import com.telverix.hydra.anonymous.event.dto.DLREventRequest
import com.telverix.hydra.anonymous.event.dto.Identifier
import com.telverix.hydra.anonymous.event.dto.VisitorUserEvent
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.IDBManager
import com.telverix.hydra.anonymous.interfaces.IEventManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import com.telverix.hydra.anonymous.visitor.dto.VisitorSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.ranges.coerceAtMost

/**
 * Service for DLR events.
 *
 * Handles:
 * - Queueing DLR events through the event manager
 * - Flushing events in batches to the server
 * - Retry logic with exponential backoff
 */
class DLREventService(
    private val eventManager: IEventManager,
    private val networkManager: INetworkManager,
    private val analyticsManager: IAnalyticsManager,
    private val dbManager: IDBManager
) {

    /**
     * Held for the whole flush, so concurrent flushDLREvents calls run one after another and each
     * finishes its read, send and mark cycle before the next reads unsynced rows.
     */
    private val flushMutex = Mutex()

    /**
     * Track a DLR event.
     * Queues the event through the event manager; does not make a network call here.
     *
     * @param cuid Customer unique ID passed along with the queued event
     * @param eventName The event name (used as eventType)
     * @param dlrData The event attributes as a JSON string
     */
    suspend fun trackDLREvent(
        cuid: String = "",
        eventName: String,
        dlrData: String
    ) {
        // Without a session there is no visitor id to attach, so the event is dropped and not kept
        // for later.
        val session = analyticsManager.getVisitorSession()
        if (session == null) {
            Log.w(TAG, "trackDLREvent: no visitor session, dropping event=$eventName")
            return
        }

        val eventSessionId = analyticsManager.getOrCreateEventSessionId()
        Log.d(TAG, "trackDLREvent: queuing event=$eventName visitorId=${session.visitorId}")

        // Malformed or non-object JSON gives an empty map, so the event is still queued, just
        // without attributes.
        val attributes = parseAttributes(dlrData)
        eventManager.queueDLREvent(eventName, EVENT_CATEGORY_DLR, attributes, cuid, session.visitorId, session.visitorExternalId, eventSessionId)


    }

    /**
     * Flush pending DLR events from the local database to the server in batches.
     * Skips the flush if network is unavailable.
     */
    suspend fun flushDLREvents() {
        // Checked before taking the lock, so an offline call returns at once instead of waiting
        // behind a running flush.
        if (!networkManager.isNetworkConnected()) {
            Log.d(TAG, "flushDLREvents: network unavailable, skipping flush")
            return
        }

        flushMutex.withLock {
            // This return leaves flushDLREvents entirely, and withLock still releases the mutex.
            val session = analyticsManager.getVisitorSession() ?: run {
                Log.w(TAG, "flushDLREvents: no visitor session, aborting")
                return
            }
            val visitorId = session.visitorId
            Log.d(TAG, "flushDLREvents: starting flush for visitorId=$visitorId")

            var hasMore = true
            while (hasMore) {
                // sendWithRetry marks each sent batch as synced, so this query returns the next
                // rows on each pass instead of the same ones.
                val events = dbManager.getUnsyncedDLREventsForVisitor(visitorId, BATCH_LIMIT)
                if (events.isEmpty()) {
                    Log.d(TAG, "flushDLREvents: no unsynced events")
                    break
                }

                Log.d(TAG, "flushDLREvents: flushing batch of ${events.size} events")

                val visitorIdentifier = Identifier(identifierName = IDENTIFIER_VISITOR, identifierValue = visitorId)
                val cuid = analyticsManager.getCuid()
                // A null or blank cuid sends the request with no user identifier.
                val userIdentifier = if (!cuid.isNullOrBlank()) Identifier(identifierName = IDENTIFIER_CUID, identifierValue = cuid) else null

                // System data is looked up by the first event's session, falling back to the visitor id
                val firstSessionId = events.firstOrNull()?.sessionId?.takeIf { it.isNotBlank() }
                    ?: visitorId
                val systemData = eventManager.getVisitorSystemData(firstSessionId)

                val request = DLREventRequest(
                    requestId = UUID.randomUUID().toString(),
                    systemData = systemData,
                    events = events.map { event ->
                        DLREventItem(
                            name = event.eventName,
                            eventRefId = event.eventId,
                            eventDateTime = event.createdAt,
                            attributes = parseAttributes(event.eventData)
                        )
                    },
                    visitor = visitorIdentifier,
                    user = userIdentifier
                )

                // The event ids go along so these rows are marked synced only after the server
                // call returns without throwing.
                val synced = sendWithRetry(request, events.map { it.eventId })
                if (!synced) {
                    Log.e(TAG, "flushDLREvents: batch failed after $MAX_RETRIES retries, stopping flush")
                    // Ending the loop leaves any later unsynced events for the next flush call.
                    break
                }

                Log.d(TAG, "flushDLREvents: batch synced successfully")
                // A full batch may mean more rows remain. For example, 120 events flush as 50, 50
                // and 20, and the short batch ends the loop. With exactly 50, one more query
                // returns empty and breaks.
                hasMore = events.size == BATCH_LIMIT
            }
        }
    }

    private suspend fun sendWithRetry(request: DLREventRequest, eventIds: List<String>): Boolean {
        // With three attempts, a failed first try waits 5000 ms and a failed second waits 10000
        // ms. The third failure returns false without waiting, so the 30000 ms cap is never
        // reached here.
        var currentDelay = RETRY_INITIAL_DELAY_MS
        repeat(MAX_RETRIES) { attempt ->
            try {
                networkManager.trackVisitorDLREvents(request)
                dbManager.markEventsAsSynced(eventIds)
                return true
            } catch (e: NonRetriableException) {
                Log.e(TAG, "sendWithRetry DLR: non-retriable error ${e.responseCode}, dropping batch")
                // The batch is marked synced anyway so later flushes do not resend it. runCatching
                // keeps a database error from escaping, and false stops the flush loop.
                runCatching { dbManager.markEventsAsSynced(eventIds) }
                return false
            } catch (e: Exception) {
                Log.w(TAG, "sendWithRetry DLR: attempt=${attempt + 1}/$MAX_RETRIES failed - ${e.message}")
                if (attempt < MAX_RETRIES - 1) {
                    delay(currentDelay)
                    currentDelay = (currentDelay * RETRY_BACKOFF_FACTOR).coerceAtMost(RETRY_MAX_DELAY_MS)
                }
            }
        }
        return false
    }

    /**
     * Any parse failure, including a non-object top level, maps to an empty map instead of
     * throwing.
     */
    private fun parseAttributes(data: String): Map<String, Any?> {
        return try {
            jsonObjectToMap(JSONObject(data))
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        json.keys().forEach { key ->
            map[key] = convertJsonValue(json.get(key))
        }
        return map
    }

    /**
     * Recursively turns nested JSONObject values into maps and JSONArray values into lists in
     * index order. Strings, numbers, booleans and JSONObject.NULL pass through unchanged.
     */
    private fun convertJsonValue(value: Any): Any {
        return when (value) {
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> (0 until value.length()).map { i -> convertJsonValue(value.get(i)) }
            else -> value
        }
    }

    companion object {
        private const val TAG = "DLREventService"
        private const val EVENT_CATEGORY_DLR = "DLR"
        private const val IDENTIFIER_VISITOR = "id"
        private const val IDENTIFIER_CUID = "cuid"
        /**
         * Serves both as the query limit and as the full-batch test that decides whether another
         * pass runs.
         */
        private const val BATCH_LIMIT = 50
        private const val MAX_RETRIES = 3
        private const val RETRY_INITIAL_DELAY_MS = 5000L
        private const val RETRY_MAX_DELAY_MS = 30000L
        private const val RETRY_BACKOFF_FACTOR = 2L
    }
}
