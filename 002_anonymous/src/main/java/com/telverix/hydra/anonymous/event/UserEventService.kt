/*
 * Queues user analytics events and uploads them in batches for the current visitor. cacheUserEvent
 * and trackUserEvent both need a visitor session and pass the event, with the event session id, to
 * the event manager; trackUserEvent then calls flushUserEvents. A flush reads unsynced rows for
 * the visitor from the database, up to BATCH_LIMIT at a time, builds a request from the cuid and
 * visitor identifiers, and hands it to sendWithRetry, which marks the rows as synced. A mutex
 * keeps flushes from overlapping. The stored event JSON is turned back into nested maps and lists
 * before sending.
 */
package com.telverix.hydra.anonymous.event

import android.util.Log
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.Identifier
import com.telverix.hydra.anonymous.event.dto.UserEventItem
import com.telverix.hydra.anonymous.event.dto.UserEventRequest
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.IDBManager
import com.telverix.hydra.anonymous.interfaces.IEventManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class UserEventService(
    private val eventManager: IEventManager,
    private val networkManager: INetworkManager,
    private val analyticsManager: IAnalyticsManager,
    private val dbManager: IDBManager
) {
    companion object {
        private const val TAG = "UserEventService"
        private const val EVENT_CATEGORY_USER = "USER"
        private const val IDENTIFIER_CUID = "cuid"
        private const val BATCH_LIMIT = 50
        private const val MAX_RETRIES = 3
        /**
         * With MAX_RETRIES at 3 the waits are 5000 ms then 10000 ms, so RETRY_MAX_DELAY_MS is not
         * reached at these values.
         */
        private const val RETRY_INITIAL_DELAY_MS = 5000L
        private const val RETRY_MAX_DELAY_MS = 30000L
        private const val RETRY_BACKOFF_FACTOR = 2L
    }

    /**
     * Held for a whole flush, so two concurrent callers cannot both read the same unsynced rows
     * before either marks them as synced.
     */
    private val flushMutex = Mutex()

    /**
     * Cache-only path: caches the event to local DB without triggering a flush.
     */
    suspend fun cacheUserEvent(
        cuid: String = "",
        eventName: String,
        attributes: Map<String, Any?>
    ) {
        val session = analyticsManager.getVisitorSession()
        if (session == null) {
            Log.w(TAG, "cacheUserEvent: no visitor session, dropping event=$eventName")
            return
        }

        val eventSessionId = analyticsManager.getOrCreateEventSessionId()
        Log.d(TAG, "cacheUserEvent: caching event=$eventName visitorId=${session.visitorId}")

        // The cuid goes through exactly as given, possibly empty; unlike trackUserEvent, there is
        // no fallback to the stored cuid here.
        eventManager.queueUserEvent(
            eventName = eventName,
            eventCategory = EVENT_CATEGORY_USER,
            attributes = attributes,
            cuid = cuid,
            visitorId = session.visitorId,
            visitorExternalId = session.visitorExternalId,
            sessionId = eventSessionId
        )
    }

    /**
     * Caches the event then immediately triggers a flush.
     */
    suspend fun trackUserEvent(
        cuid: String = "",
        eventName: String,
        attributes: Map<String, Any?>
    ) {
        val session = analyticsManager.getVisitorSession()
        if (session == null) {
            Log.w(TAG, "trackUserEvent: no visitor session, dropping event=$eventName")
            return
        }

        // A blank argument, including the default "", is replaced by the stored cuid, or by ""
        // when none is stored.
        val effectiveCuid = cuid.ifBlank { analyticsManager.getCuid() ?: "" }
        Log.d(TAG, "trackUserEvent: event=$eventName cuid=$effectiveCuid visitorId=${session.visitorId}")

        val eventSessionId = analyticsManager.getOrCreateEventSessionId()
        eventManager.queueUserEvent(
            eventName = eventName,
            eventCategory = EVENT_CATEGORY_USER,
            attributes = attributes,
            cuid = effectiveCuid,
            visitorId = session.visitorId,
            visitorExternalId = session.visitorExternalId,
            sessionId = eventSessionId
        )

        // The flush may return early on no network or no cuid, leaving the event queued for a
        // later flush.
        flushUserEvents()
    }

    /**
     * Flushes all unsynced USER events for the current visitor in batches.
     * Skipped while no network or no cuid is available.
     */
    suspend fun flushUserEvents() {
        if (!networkManager.isNetworkConnected()) {
            Log.d(TAG, "flushUserEvents: network unavailable, skipping flush")
            return
        }

        // A stored cuid that is blank counts as missing. Both checks run before the lock, so a
        // caller waiting on the lock keeps the cuid it read earlier.
        val cuid = analyticsManager.getCuid()
            ?.ifBlank { null }
            ?: run {
                Log.d(TAG, "flushUserEvents: no cuid available, skipping (user not merged yet)")
                return
            }

        flushMutex.withLock {
            // The session is read again under the lock, because it may have changed while this
            // call was waiting.
            val session = analyticsManager.getVisitorSession() ?: run {
                Log.w(TAG, "flushUserEvents: no visitor session, aborting")
                return
            }
            val visitorId = session.visitorId

            Log.d(TAG, "flushUserEvents: starting flush for visitorId=$visitorId cuid=$cuid")

            // The loop stops on an empty batch, a failed batch, or a batch shorter than
            // BATCH_LIMIT. For example, 120 rows go out as 50, 50 and 20, and the short batch ends
            // the loop. With exactly 100 rows, a third query returns nothing and ends it.
            while (true) {
                val events = dbManager.getUnsyncedUserEventsForVisitor(visitorId, BATCH_LIMIT)
                if (events.isEmpty()) {
                    Log.d(TAG, "flushUserEvents: no unsynced events")
                    break
                }

                Log.d(TAG, "flushUserEvents: flushing batch of ${events.size} events")

                // When no identifier type is stored, "externalId" is used.
                val userIdentifier = Identifier(analyticsManager.getCuidIdentifierType() ?: "externalId", cuid)
                val systemData = eventManager.getUserEventSystemData()
                // One request id per batch, and it stays the same across the retries of that
                // batch.
                val requestId = UUID.randomUUID().toString()

                val eventItems = events.map { row ->
                    val attrs = parseAttributes(row.eventData)
                    UserEventItem(
                        name = row.eventName,
                        eventExternalId = row.eventId,
                        eventDateTime = row.createdAt,
                        attributes = attrs
                    )
                }

                val visitorIdentifier = Identifier("id", visitorId)

                val request = UserEventRequest(
                    requestId = requestId,
                    context = systemData,
                    visitor = visitorIdentifier,
                    user = userIdentifier,
                    events = eventItems
                )

                val eventIds = events.map { it.eventId }
                // A batch that fails with a retriable error stays unsynced and is read again by
                // the next flush.
                val success = sendWithRetry(request, eventIds)

                if (!success) {
                    Log.e(TAG, "flushUserEvents: batch failed after $MAX_RETRIES retries, stopping flush")
                    break
                }

                Log.d(TAG, "flushUserEvents: batch synced successfully")
                // A full batch means more events may be waiting
                if (events.size != BATCH_LIMIT) break
            }
        }
    }

    /**
     * Returns true only when the send and the marking both succeed within MAX_RETRIES attempts. An
     * exception from either call counts as a failed attempt.
     */
    private suspend fun sendWithRetry(request: UserEventRequest, eventIds: List<String>): Boolean {
        var delay = RETRY_INITIAL_DELAY_MS
        repeat(MAX_RETRIES) { attempt ->
            try {
                networkManager.trackVisitorUserEvents(request)
                dbManager.markEventsAsSynced(eventIds)
                return true
            } catch (e: NonRetriableException) {
                Log.e(TAG, "sendWithRetry $EVENT_CATEGORY_USER: non-retriable error ${e.responseCode}, dropping batch")
                runCatching { dbManager.markEventsAsSynced(eventIds) }
                return false
            } catch (e: Exception) {
                Log.w(TAG, "sendWithRetry $EVENT_CATEGORY_USER: attempt=${attempt + 1}/$MAX_RETRIES failed - ${e.message}")
                // There is no wait after the final attempt, so the function returns false right
                // away.
                if (attempt < MAX_RETRIES - 1) {
                    kotlinx.coroutines.delay(delay)
                    // The delay doubles each time up to the cap: 5000, then 10000, then 20000,
                    // then 30000.
                    delay = minOf(delay * RETRY_BACKOFF_FACTOR, RETRY_MAX_DELAY_MS)
                }
            }
        }
        return false
    }

    private fun parseAttributes(eventData: String): Map<String, Any?> {
        return try {
            jsonObjectToMap(JSONObject(eventData))
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * JSON nulls come back from get as JSONObject.NULL and pass through convertJsonValue
     * unchanged.
     */
    private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = convertJsonValue(json.get(key))
        }
        return map
    }

    /**
     * Works recursively, so nested objects become maps and arrays become lists, with element order
     * kept.
     */
    private fun convertJsonValue(value: Any): Any = when (value) {
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> (0 until value.length()).map { convertJsonValue(value.get(it)) }
        else -> value
    }
}
