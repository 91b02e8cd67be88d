/*
 * Turns incoming events into rows in a persistent queue and sends that queue to the server in
 * batches. Legacy events go queueEvent → processEvent, which stores the row and schedules a
 * delayed job; the job runs flushQueueAsync, which checks the network, the user state and
 * authorization, then calls flushQueueSync to send batches. Authorization failures come back
 * through failureFlush, which schedules a retry until the network manager's retry budget runs out.
 * The queueBEEvent, queueUserEvent and queueDLREvent methods only insert rows; they do not start a
 * flush. The system-data builders read the cached device info and return JSON or maps for
 * payloads.
 */
package com.telverix.hydra.android.sdk.event

import android.content.Context

import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.callbacks.BaseCallbackManager
import com.telverix.hydra.android.sdk.callbacks.FailureFlushListener
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.entity.UserEvent
import com.telverix.hydra.android.sdk.managers.AuthManager
import com.telverix.hydra.android.sdk.network.CoroutineControlledHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.state.UserStateManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.Util
import com.telverix.hydra.anonymous.interfaces.IEventManager

import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Event Manager
 *
 * Handles event processing, queuing, and event-related operations.
 */
class EventManager(
    private val context: Context,
    private val config: HydraConfig,
    private val baseNetworkManager: NetworkManager,
    private val baseDatabaseManager: DBManager,
    private val baseCallbackManager: BaseCallbackManager,
    private val authManager: AuthManager,
    private val deviceInfo: DeviceInfo
) : BaseEventQueueManager(), FailureFlushListener, IEventManager {

    /**
     * One helper owns every scheduled flush job, so all calls to scheduleQueueFlush go through the
     * same instance.
     */
    private val coroutineControlledHelper = CoroutineControlledHelper<Unit>()

    /**
     * Registering in init means this manager receives flush-failure callbacks as soon as it is
     * constructed, before any event is queued.
     */
    init {
        // Register this manager to be notified when a flush fails
        baseCallbackManager.failureFlushListener = this
    }

    // ========================================
    // BaseEventQueueManager Implementation
    // ========================================

    override suspend fun queueEvent(context: Context?, event: Event, eventType: EventType) {
        // Delegates through addToQueue to processEvent, so queueing always stores the event and
        // then schedules a flush.
        addToQueue(context, event, eventType)
    }

    override suspend fun flush() {
        // No-op; flushing is driven by scheduleQueueFlush
    }

    // ========================================
    // Event Processing Methods
    // ========================================

    override suspend fun addToQueue(context: Context?, event: Event, eventType: EventType) {
        processEvent(context, event, eventType)
    }

    /**
     * The row is written before the flush is scheduled, so the flush job finds the new event in
     * the database when it runs.
     */
    suspend fun processEvent(context: Context?, event: Event, eventType: EventType) {
        // Add event data to the persistent queue
        baseDatabaseManager.queueEventToDB(context, event, eventType)
        // Schedule a flush message to send the queue
        scheduleQueueFlush(context, eventType)
    }

    /**
     * Uses the network manager's delay frequency as the delay and passes true as the second
     * argument only for EVENT_FAILURE_RETRY, so failure retries are told apart from ordinary queue
     * events.
     */
    override suspend fun scheduleQueueFlush(context: Context?, eventType: EventType) {
        // Set up a coroutine job to flush the queue
        coroutineControlledHelper.performJob(
            baseNetworkManager.getDelayFrequency(),
            eventType == EventType.EVENT_FAILURE_RETRY
        ) {
            flushQueueAsync(context, eventType)
        }
    }

    override suspend fun flushQueueAsync(context: Context?, eventType: EventType) {
        // Check for network connectivity before attempting to flush the queue
        if (!baseNetworkManager.isNetworkConnected(context)) {
            Logger.v(
                config.accountId,
                "Network connectivity unavailable. Will retry later"
            )
            // Returns without scheduling anything, so queued rows stay in the database until a
            // later schedule call runs a flush.
            return
        }

        // Falls back to the manager's own context when the caller passes null. Only
        // LEGACY_REGISTERED users are flushed here, and any other state leaves the rows queued.
        val currentState = UserStateManager(context ?: this.context).getCurrentState()
        if (currentState != UserState.LEGACY_REGISTERED) {
            Logger.v(
                config.accountId,
                "flushQueueAsync: skipping legacy flush for state=$currentState"
            )
            return
        }

        // A failed authorization goes to failureFlush, which may schedule a retry. A successful
        // one runs the synchronous batch loop.
        authManager.authorizeClient(
            actionOnFailure = {
                failureFlush(context)
            },
            onAuthAvailableOperation = {
                flushQueueSync(context, eventType)
            })
    }

    /**
     * Each pass builds one request from at most 50 stored events that share one CUID, stamps those
     * rows with the request's id, and sends it. The loop ends when no events are pending or when
     * flushDbQueue returns false.
     */
    override suspend fun flushQueueSync(context: Context?, eventType: EventType) {
        // Synchronously flush the queue from the DB to the server.

        // load base event object:
        // {request_id = "", cuid = "", events =
        // [{
        //  name: "event_name",
        //  attributes: {
        //      prop1: val1,
        //      prop2: val2
        //  },
        //  created_at: timestamp,
        //  event_id: 'uuid',
        //  category: type
        // }]}
        var moreEvents = true
        // The loop repeats while the network manager reports that another batch should be sent.
        while (moreEvents) {
            // Initialize the base JSON object
            val eventsBaseJSON = JSONArray()

            var currentCUID = ""
            // A fresh id is made for each batch, so each payload and the rows it contains are
            // linked by one request_id.
            val requestId = UUID.randomUUID().toString()

            val batchSize = 50
            val userEvents = baseDatabaseManager.getAllLegacyUserEventsForAccId(
                batchSize,
                config.accountId
            )
            // With no pending rows the method returns before building a payload or calling the
            // network, so nothing is sent.
            if (userEvents.isEmpty()) {
                Logger.v(config.accountId, "No pending events in queue")
                return
            }
            // This flag controls whether system_data is attached. It becomes true as soon as any
            // event in the batch has a category other than "BE".
            var hasBEEvents = false

            for (event in baseDatabaseManager.getAllLegacyUserEventsForAccId(
                batchSize,
                config.accountId
            )) {
                // The first event fixes the batch CUID, and the first event with a different CUID
                // ends the batch. For example, if rows 1–30 have CUID A and row 31 has B, only
                // rows 1–30 are sent and stamped in this pass.
                if (currentCUID.isEmpty()) {
                    currentCUID = event.cuid
                } else if (currentCUID != event.cuid) {
                    // CUID is not the same, break the loop
                    break
                }

                if (!hasBEEvents && event.eventCategory != "BE") {
                    hasBEEvents = true
                }

                val eventObject = JSONObject()
                eventObject.put("category", event.eventCategory)
                eventObject.put("name", event.eventName)
                eventObject.put("event_id", event.eventId)
                // Stored event data is parsed back into a JSON object. The queue methods write it
                // from attributesToJson(...).toString(), and org.json throws if the stored text is
                // not a valid object.
                eventObject.put("attributes", JSONObject(event.eventData.value))
                eventObject.put("created_at", event.createdAt)

                // After the event is added to the payload, its row is updated with the request id.
                // This marks exactly the rows included in this request.
                eventsBaseJSON.put(eventObject)

                // update event request id to db
                baseDatabaseManager.updateUserEvent(requestId, event.eventId)
            }

            val eventQueue = JSONObject()
            eventQueue.put("request_id", requestId)

            // The device and location block is added only when the flag above was set during the
            // batch.
            if (hasBEEvents) {
                eventQueue.put("system_data", getSystemData())
            }

            // If the batch loop broke early, cuid still holds the CUID of the events it included.
            eventQueue.put("cuid", currentCUID)
            eventQueue.put("events", eventsBaseJSON)

            // The network manager's return value decides whether the loop sends another batch.
            moreEvents = baseNetworkManager.flushDbQueue(context, eventQueue, eventType)
        }
    }

    /**
     * Each failure uses up one retry from the network manager's count before the retry budget is
     * checked.
     */
    override suspend fun failureFlush(context: Context?) {
        // Re-run the queue flush after a delay.
        baseNetworkManager.incrementRetryCount()

        // Once the budget is exhausted, no further flush is scheduled. Rows stay queued until some
        // later call schedules a flush.
        if (baseNetworkManager.isRetryExhausted()) {
            Logger.w(
                "EventManager",
                "Max retry count (10) reached, stopping flush retry cycle"
            )
            return
        }

        // Retries are scheduled with the failure-retry type, which is passed to the job helper as
        // its second argument. Normal queue events pass false there. The retry is launched, not
        // awaited: a failure is reported while the auth lock is held, and the retry needs it.
        CoroutineScope(Dispatchers.IO).launch { scheduleQueueFlush(context, EventType.EVENT_FAILURE_RETRY) }
    }

    /**
     * Get system data as a JSONObject.
     */
    fun getSystemData(): JSONObject {
        // Builds the system_data object for batch payloads. If no cached device info exists, an
        // empty object is returned without even last_seen.
        val systemData = JSONObject()
        // org.json's put with a null value removes the key, so any null device field is left out
        // of the object.
        deviceInfo.getDeviceCachedInfo()?.let { deviceData ->
            systemData.put("os_name", deviceData.osSystemName)
            systemData.put("os_version", deviceData.osSystemVersion)
            systemData.put("sdk_version", deviceData.sdkVersion)
            systemData.put("app_version", deviceData.appVersion)
            systemData.put("bundle_identifier", deviceData.packageName)
            systemData.put("model", deviceData.deviceModel)
            systemData.put("brand", deviceData.deviceBrand)
            systemData.put("carrier", deviceData.networkCarrier)
            systemData.put("tz_name", deviceData.timeZone)

            println("config: " + config.city)
            // The location fields are optional config values and are added only when set.
            config.city?.let { city ->
                systemData.put("city", city)
            }
            config.countryCode?.let { countryCode ->
                systemData.put("country_code", countryCode)
            }
            config.country?.let { country ->
                systemData.put("country", country)
            }

            // Check if viewport details should be tracked
            if (config.captureViewPortDetails) {
                // Viewport sizes are included only when the config enables them and the cached
                // value is not null.
                deviceData.deviceWidthPixel?.let { width ->
                    systemData.put("viewport_width", width)
                }
                deviceData.deviceHeightPixel?.let { height ->
                    systemData.put("viewport_height", height)
                }
            }

            // added advertisement id and device id
            val adId = deviceInfo.advertisementId
            // A null or empty advertisement id becomes an empty string, so advertising_id is
            // present whenever device info exists.
            val advertisingId = if (adId == null || adId.isEmpty()) "" else deviceInfo.advertisementId
            systemData.put("advertising_id", advertisingId)
            systemData.put("device_id", deviceData.deviceId)
            // last_seen holds the time this object was built, not the time of any event.
            systemData.put("last_seen", Util.getCurrentTimeStamp())
        }
        return systemData
    }

    /**
     * Recursively turns nested maps and lists into org.json objects and arrays, with map keys
     * converted by toString. For example, mapOf("tags" to listOf("a", mapOf("x" to 1))) becomes
     * {"tags":["a",{"x":1}]}. Any other value is returned unchanged.
     */
    private fun toJsonCompatible(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> {
                val obj = JSONObject()
                value.forEach { (k, v) ->
                    obj.put(k.toString(), toJsonCompatible(v))
                }
                obj
            }
            is List<*> -> {
                val arr = JSONArray()
                value.forEach { v -> arr.put(toJsonCompatible(v)) }
                arr
            }
            else -> value
        }
    }

    /**
     * Because org.json drops keys whose value is null, a top-level attribute with a null value
     * does not appear in the stored event data.
     */
    private fun attributesToJson(attributes: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((k, v) in attributes) {
            json.put(k, toJsonCompatible(v))
        }
        return json
    }


    // ============ BE Method ============

    override suspend fun queueBEEvent(
        eventName: String,
        eventCategory: String,
        attributes: Map<String, Any?>,
        cuid: String,
        visitorId: String,
        visitorExternalId: String,
        sessionId: String
    ) {
        // Each call makes a new random event id, so inserting the same event twice produces two
        // separate rows.
        val attributesJSON = attributesToJson(attributes)
        val justGeneratedEventId = UUID.randomUUID().toString()

        // The request id starts empty. flushQueueSync fills it in when the row is included in a
        // batch.
        val event = UserEvent(
            eventId = justGeneratedEventId,
            accountId = config.accountId,
            requestId = "",
            cuid = cuid,
            eventCategory = eventCategory,
            eventName = eventName,
            eventData = EncryptedData(attributesJSON.toString()),
            createdAt = Util.getCurrentTimeStamp(),
            visitorId = visitorId,
            visitorExternalId = visitorExternalId,
            sessionId = sessionId,
        )

        // Only inserts the row. Sending depends on a later flush, and the legacy flush path reads
        // rows through getAllLegacyUserEventsForAccId.
        baseDatabaseManager.insertUserEvent(event)
    }

    // ============ User methods ============

    override suspend fun queueUserEvent(
        eventName: String,
        eventCategory: String,
        attributes: Map<String, Any?>,
        cuid: String,
        visitorId: String,
        visitorExternalId: String,
        sessionId: String,
    ) {
        // Generate a unique eventId
        val justGeneratedEventId = UUID.randomUUID().toString()

        // Convert the `attributes` map to a JSONObject for storing in `EncryptedData`
        val eventDataJson = attributesToJson(attributes).toString()

        // Create the UserEvent object
        val userEvent = UserEvent(
            eventId = justGeneratedEventId,
            accountId = config.accountId,
            requestId = "",
            cuid = cuid,
            eventCategory = eventCategory,
            eventName = eventName,
            eventData = EncryptedData(eventDataJson),
            createdAt = Util.getCurrentTimeStamp(),
            visitorId =  visitorId,
            visitorExternalId = visitorExternalId,
            sessionId = sessionId,
        )

        // Insert the event into the database
        baseDatabaseManager.insertUserEvent(userEvent)
    }

    /**
     * Builds the row exactly as queueUserEvent does. Only the category and name passed by the
     * caller set it apart.
     */
    override suspend fun queueDLREvent(
        eventName: String,
        eventCategory: String,
        attributes: Map<String, Any?>,
        cuid: String,
        visitorId: String,
        visitorExternalId: String,
        sessionId: String,
    ) {
        val justGeneratedEventId = UUID.randomUUID().toString()

        val eventDataJson = attributesToJson(attributes).toString()

        val userEvent = UserEvent(
            eventId = justGeneratedEventId,
            accountId = config.accountId,
            requestId = "",
            cuid = cuid,
            eventCategory = eventCategory,
            eventName = eventName,
            eventData = EncryptedData(eventDataJson),
            createdAt = Util.getCurrentTimeStamp(),
            visitorId = visitorId,
            visitorExternalId = visitorExternalId,
            sessionId =  sessionId,
        )

        baseDatabaseManager.insertUserEvent(userEvent)
    }

    // ============ Visitor system data methods ============

    /**
     * Map of system data for visitor-based events, keyed by the given sessionId.
     */
    override fun getVisitorSystemData(sessionId: String): Map<String, Any?> {
        // Uses camelCase keys, unlike the snake_case JSON from getSystemData. Without cached
        // device info, the map holds only libraryName, sessionId and locale.
        val systemData = mutableMapOf<String, Any?>()

        // SDK identifiers
        systemData["libraryName"] = "Hydra Android SDK"
        systemData["sessionId"] = sessionId
        // Holds only the language part of the default locale, such as "en" for English (United
        // States).
        systemData["locale"] = Locale.getDefault().language

        // Device cached info
        deviceInfo.getDeviceCachedInfo()?.let { deviceData ->
            systemData["libraryVersion"] = deviceData.sdkVersion
            systemData["timezone"] = deviceData.timeZone
            systemData["deviceId"] = deviceData.deviceId
            systemData["deviceModel"] = deviceData.deviceModel
            // Below, networkWifi is true only when networkType, compared case-insensitively, is
            // "WIFI". A null networkType gives false.
            systemData["deviceManufacturer"] = deviceData.deviceBrand

            // Network
            systemData["networkWifi"] = deviceData.networkType?.uppercase() == "WIFI"
            systemData["networkCarrier"] = deviceData.networkCarrier

            // OS
            systemData["osName"] = deviceData.osSystemName
            systemData["osVersion"] = deviceData.osSystemVersion

            // App
            systemData["appName"] = deviceData.packageName
            systemData["appVersion"] = deviceData.appVersion
        }

        return systemData
    }

    // ============ User event system data method ============

    /**
     * Map equivalent of getSystemData() for identified user events.
     * Omits city, country_code, country, viewport fields.
     */
    override fun getUserEventSystemData(): Map<String, Any?> {
        // Unlike the JSON builders, this map keeps null values under their keys rather than
        // dropping them.
        val systemData = mutableMapOf<String, Any?>()

        deviceInfo.getDeviceCachedInfo()?.let { deviceData ->
            systemData["os_name"] = deviceData.osSystemName
            systemData["os_version"] = deviceData.osSystemVersion
            systemData["device_model"] = deviceData.deviceModel
            systemData["app_version"] = deviceData.appVersion
            systemData["sdk_version"] = deviceData.sdkVersion
            systemData["app_name"] = deviceData.packageName
            systemData["device_manufacturer"] = deviceData.deviceBrand
            systemData["device_id"] = deviceData.deviceId
            systemData["network_carrier"] = deviceData.networkCarrier
        }

        // last_seen is always included
        systemData["last_seen"] = Util.getCurrentTimeStamp()

        // Without cached device info, the map contains only last_seen.
        return systemData
    }
}
