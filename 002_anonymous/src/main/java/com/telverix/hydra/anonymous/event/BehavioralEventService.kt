/*
 * Queues behavioral events for the current visitor and later uploads them to the network in
 * batches. trackBEEvent passes each event, with the visitor ids and an event session id, to the
 * event manager. flushBEEvents reads unsynced events for the visitor in batches of up to 50 and
 * builds a request with a visitor identifier and, when a cuid exists, a customer identifier. It
 * sends that request through sendWithRetry, which marks the events synced when the send succeeds.
 * Stored attribute JSON is turned back into nested maps and lists before sending, and a mutex
 * stops flushes on this instance from overlapping.
 */
package com.telverix.hydra.anonymous.event

import android.util.Log
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.anonymous.event.dto.BEEventItem
import com.telverix.hydra.anonymous.event.dto.BEEventRequest
import com.telverix.hydra.anonymous.event.dto.Identifier
import com.telverix.hydra.anonymous.event.dto.VisitorUserEvent
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.IDBManager
import com.telverix.hydra.anonymous.interfaces.IEventManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class BehavioralEventService(
    private val eventManager:     IEventManager,
    private val networkManager:   INetworkManager,
    private val analyticsManager: IAnalyticsManager,
    private val dbManager:        IDBManager,
) {

    companion object {
        private const val TAG = "BehavioralEventService"

        private const val EVENT_CATEGORY_BE = "BE"
        /**
         * Also controls paging: a batch of exactly 50 events causes another read, and any smaller
         * batch ends the flush.
         */
        private const val BATCH_LIMIT       = 50      // max events per flush batch

        private const val IDENTIFIER_VISITOR = "id"   // visitorId
        private const val IDENTIFIER_CUID    = "cuid"

        // User-state values
        private const val USER_STATE_VISITOR           = "VISITOR"
        private const val USER_STATE_MERGED            = "MERGED"
        private const val USER_STATE_LEGACY_REGISTERED = "LEGACY_REGISTERED"

        // Retry config
        private const val MAX_RETRIES           = 3
        /**
         * With three attempts the waits are 5 s after the first failure and 10 s after the second,
         * so the 30 s cap only applies if MAX_RETRIES is raised.
         */
        private const val RETRY_INITIAL_DELAY_MS = 5_000L
        private const val RETRY_MAX_DELAY_MS    = 30_000L
        private const val RETRY_BACKOFF_FACTOR  = 2L
    }

    /**
     * Serializes flushBEEvents calls so two flushes cannot read and send the same unsynced rows at
     * the same time.
     */
    private val flushMutex = Mutex()

    // ── Track behavioral event ────────────────────────────────────────────────

    /**
     * Queue a behavioral event for the current visitor.
     *
     * @param cuid       customerUniqueId. May be blank if not provided.
     * @param eventName  Event name (e.g. "product_viewed")
     * @param attributes Event attributes map
     */
    suspend fun trackBEEvent(cuid: String = "", eventName: String, attributes: Map<String, Any?>) {

        // Without a visitor session the event is only logged and is never stored.
        val session = analyticsManager.getVisitorSession()
            ?: run {
                Log.w(TAG, "trackBEEvent: no visitor session, dropping event=$eventName")
                return
            }

        // Get or create event session
        val eventSessionId = analyticsManager.getOrCreateEventSessionId()

        Log.d(TAG, "trackBEEvent: queuing event=$eventName visitorId=${session.visitorId} sessionId=$eventSessionId")

        eventManager.queueBEEvent(
            eventName           = eventName,
            eventCategory       = EVENT_CATEGORY_BE,
            attributes          = attributes,
            cuid                = cuid,
            visitorId           = session.visitorId,
            visitorExternalId   = session.visitorExternalId,
            sessionId           = eventSessionId,
        )


    }

    // ── Flush — visitor mode ──────────────────────────────────────────────────

    /**
     * Flush unsynced BE events for the current visitor.
     */
    suspend fun flushBEEvents() {
        // The network check runs before the lock is taken, so an offline call returns at once
        // instead of waiting behind a running flush.
        if (!networkManager.isNetworkConnected()) {
            Log.d(TAG, "flushBEEvents: network unavailable, skipping flush")
            return
        }

        flushMutex.withLock {
            val session   = analyticsManager.getVisitorSession()
                ?: run {
                    Log.w(TAG, "flushBEEvents: no visitor session, aborting")
                    // This returns from flushBEEvents itself, because withLock is inline, and
                    // withLock still releases the mutex.
                    return
                }
            val visitorId = session.visitorId

            Log.d(TAG, "flushBEEvents: starting flush for visitorId=$visitorId")

            var loadMore = true
            while (loadMore) {
                // Each pass runs the same query again, so the loop only moves forward if
                // markEventsAsSynced removes the sent rows from this result.
                val events = dbManager.getUnsyncedBEEventsForVisitor(visitorId, BATCH_LIMIT)
                if (events.isEmpty()) {
                    Log.d(TAG, "flushBEEvents: no unsynced events")
                    break
                }

                Log.d(TAG, "flushBEEvents: flushing batch of ${events.size} events")

                // BE endpoint always sends visitor as identifier
                val visitorIdentifier = Identifier(
                    identifierName  = IDENTIFIER_VISITOR,
                    identifierValue = visitorId
                )

                // cuid identifier — sent only when a non-blank cuid is available.
                val cuid = analyticsManager.getCuid()
                // The cuid is read again for every batch, and its identifier name falls back to
                // "externalId" when no type is stored; a null or blank cuid sends no user at all.
                val customerIdentifier = if (!cuid.isNullOrBlank()) {
                    val cuidIdentifierType = analyticsManager.getCuidIdentifierType() ?: "externalId"
                    Identifier(identifierName = cuidIdentifierType, identifierValue = cuid)
                } else null

                // Fetch fresh system data with the first event's own sessionId,
                // falling back to the visitorId.
                val sessionIdForSysData = events.firstOrNull()?.sessionId?.takeIf { it.isNotBlank() }
                    ?: visitorId
                val systemData = eventManager.getVisitorSystemData(sessionId = sessionIdForSysData)

                // The request is built once per batch, so every retry in sendWithRetry sends the
                // same requestId.
                val requestId = UUID.randomUUID().toString()
                val beEvents  = events.map { dbEvent ->
                    BEEventItem(
                        name             = dbEvent.eventName,
                        eventExternalId  = dbEvent.eventId,
                        eventDateTime    = dbEvent.createdAt,
                        attributes       = parseAttributes(dbEvent.eventData)
                    )
                }

                val request = BEEventRequest(
                    requestId          = requestId,
                    context            = systemData,
                    events             = beEvents,
                    visitor            = visitorIdentifier,
                    user               = customerIdentifier
                )

                val eventIds = events.map { it.eventId }
                val sent = sendWithRetry(request, eventIds)

                // Events left unsynced after a failure stay in the database for a later flush.
                if (!sent) {
                    Log.e(TAG, "flushBEEvents: batch failed after $MAX_RETRIES retries, stopping flush")
                    break
                }

                Log.d(TAG, "flushBEEvents: batch synced successfully")

                // If we got a full batch, there may be more — loop again
                loadMore = events.size == BATCH_LIMIT
            }
        }
    }

    // ── Send with retry ───────────────────────────────────────────────────────

    private suspend fun sendWithRetry(
        request:  BEEventRequest,
        eventIds: List<String>
    ): Boolean {
        // The delay doubles after each failed attempt, for example 5000 to 10000, capped at
        // RETRY_MAX_DELAY_MS.
        var delayMs = RETRY_INITIAL_DELAY_MS
        repeat(MAX_RETRIES) { attempt ->
            try {
                networkManager.trackVisitorBEEvents(request)
                // Events are marked synced only after the network call returns without throwing.
                dbManager.markEventsAsSynced(eventIds)
                return true
            } catch (e: NonRetriableException) {
                Log.e(TAG, "sendWithRetry BE: non-retriable error ${e.responseCode}, dropping batch")
                // The batch is marked synced so it is not sent again. Errors while marking are
                // ignored, and false still stops the flush loop.
                runCatching { dbManager.markEventsAsSynced(eventIds) }
                return false
            } catch (e: Exception) {
                // attempt is zero-based, so the log shows attempts 1/3 to 3/3.
                Log.w(TAG, "sendWithRetry BE: attempt=${attempt + 1}/$MAX_RETRIES failed - ${e.message}")
                // No wait follows the last attempt, because the loop is about to end.
                if (attempt < MAX_RETRIES - 1) {
                    kotlinx.coroutines.delay(delayMs)
                    delayMs = minOf(delayMs * RETRY_BACKOFF_FACTOR, RETRY_MAX_DELAY_MS)
                }
            }
        }
        // Reached only when all three attempts threw retriable exceptions.
        return false
    }

    // ── Parse stored JSON attributes back to Map ──────────────────────────────

    private fun parseAttributes(eventData: String): Map<String, Any> {
        // Malformed or non-object JSON produces an empty attribute map, and the event is still
        // sent.
        return try {
            val json = JSONObject(eventData)
            jsonObjectToMap(json)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun jsonObjectToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Each value is converted recursively, so nested objects become maps instead of staying
        // JSONObject instances.
        json.keys().forEach { key ->
            map[key] = convertJsonValue(json[key])
        }
        return map
    }

    /**
     * Example: {"a":[1,{"b":2}]} becomes a map with a mapped to the list [1, {b=2}]. Scalars,
     * including JSONObject.NULL, pass through unchanged.
     */
    private fun convertJsonValue(value: Any): Any = when (value) {
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray  -> (0 until value.length()).map { convertJsonValue(value[it]) }
        else          -> value
    }
}
