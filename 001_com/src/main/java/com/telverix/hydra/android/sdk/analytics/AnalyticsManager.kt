package com.telverix.hydra.android.sdk.analytics

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.HydraCoreState
import com.telverix.hydra.android.sdk.UserUpdateType
import com.telverix.hydra.android.sdk.callbacks.BaseCallbackManager
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventManager
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.inapp.InAppManager
import com.telverix.hydra.android.sdk.push.HydraPushManager
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.android.sdk.utils.Util
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.visitor.dto.CommunicationChannel
import com.telverix.hydra.anonymous.visitor.dto.VisitorProfile
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import com.telverix.hydra.anonymous.visitor.dto.VisitorSession
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages all analytics events and user-related data in the Hydra SDK.
 *
 * This class is responsible for:
 * - User authentication and user data management
 * - Event tracking and analytics
 * - User profile updates
 * - Behavioral event tracking
 *
 * ## Thread Safety
 * This class uses [CoroutineScope] with [Dispatchers.IO] for asynchronous operations
 * and is safe to use from any thread.
 *
 * ## Usage
 * ```kotlin
 * // User authentication
 * analyticsManager.pushUserSignup("userId", "John", "Doe", "john@example.com", "+1234567890")
 *
 * // Event tracking
 * analyticsManager.pushEvent("custom_event", mapOf("key" to "value"))
 *
 * // User profile updates
 * analyticsManager.pushUserUpdate("userId", "Updated", "Name", "new@example.com", "+0987654321")
 * ```
 *
 * @param context Application context for SharedPreferences and system services
 * @param config Configuration object containing account details and API settings
 * @param baseCallbackManager Manager for SDK callbacks
 * @param eventManager Manager for queuing and managing analytics events
 * @param deviceInfo Provider for device-specific information and advertising ID
 * @param coreState Shared SDK state holding the other managers
 */
class AnalyticsManager internal constructor(
    internal val context: Context,
    private val config: HydraConfig,
    private val baseCallbackManager: BaseCallbackManager,
    private val eventManager: EventManager,
    private val deviceInfo: DeviceInfo,
    internal val coreState: HydraCoreState
) : BaseAnalyticsManager(),
    IAnalyticsManager {

    /**
     * Tracks whether [initializeFlow] has been called to prevent duplicate execution.
     */
    internal val flowInitialized = AtomicBoolean(false)

    /**
     * Gets the current user state from the UserStateManager.
     * @return The current user state, or null if not initialized
     */
    fun getCurrentUserState(): UserState? =
        coreState.userStateManager?.getCurrentState()

    @VisibleForTesting
    fun saveUserDetails(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?
    ) {
        // CUID is always written; the optional fields are written only when non-null, so a null
        // never erases a stored value. A blank string, however, is written and overwrites it.
        SharedPrefsHelper.write("CUID", cuid)

        firstName?.let { SharedPrefsHelper.write("FIRST_NAME", it) }
        lastName?.let { SharedPrefsHelper.write("LAST_NAME", it) }
        email?.let { SharedPrefsHelper.write("EMAIL", it) }
        phone?.let { SharedPrefsHelper.write("PHONE", it) }
    }

    /**
     * Creates a JSON attributes object with user data, device info, and tokens.
     *
     * @param cuid The Customer User ID to include in the object
     * @param firstName Optional first name (can be null or blank)
     * @param lastName Optional last name (can be null or blank)
     * @param email Optional email address (can be null or blank)
     * @param phone Optional phone number (can be null or blank)
     * @param customData Optional map of custom key-value pairs to include
     * @param updateType Optional type of update being performed
     * @return JSONObject containing all user and device data
     */
    @VisibleForTesting
    fun createAttributesObject(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        customData: Map<String, Any>?,
        updateType: UserUpdateType? = null
    ): JSONObject {
        val attributesObject = JSONObject().apply {
            put("cuid", cuid)
            // Only include non-blank values
            if (!firstName.isNullOrBlank()) put("first_name", firstName)
            if (!lastName.isNullOrBlank()) put("last_name", lastName)
            if (!email.isNullOrBlank()) put("email", email)
            if (!phone.isNullOrBlank()) put("phone", phone)
            // Add update type if provided
            updateType?.let { put("updateType", it.type) }

            // Device and advertising ids are added only when cached device info exists. A missing
            // advertising id is sent as "" so the key is always present alongside device_id.
            deviceInfo.getDeviceCachedInfo()?.let { cachedInfo ->
                put("device_id", cachedInfo.deviceId)
                put("advertising_id", deviceInfo.advertisementId ?: "")
            }

            val tokenArray = getTokenArray()
            // The "tokens" key is left out entirely when there are no tokens, not sent as an empty
            // array.
            if (tokenArray.length() > 0) {
                put("tokens", tokenArray)
            }

            // Add push notification opt status
            put("push_opted", SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED", false))

            // Optional: Add promotional and transactional preferences if available
            val promPushOpted = SharedPrefsHelper.read("PROM_PUSH_OPTED", "")
            val transPushOpted = SharedPrefsHelper.read("TRANS_PUSH_OPTED", "")

            // Preferences are sent only when both flags are stored. toBooleanStrict throws on
            // anything other than "true" or "false", so a malformed value fails the whole call.
            if (promPushOpted.isNotBlank() && transPushOpted.isNotBlank()) {
                val userPreferences = JSONObject()
                userPreferences.put("prom_push_opted", promPushOpted.toBooleanStrict())
                userPreferences.put("trans_push_opted", transPushOpted.toBooleanStrict())
                put("user_preferences", userPreferences)
            }

            // Added last, so custom_data is nested under its own key and cannot overwrite the
            // fields above.
            setCustomDataInAttributes(customData, this)
        }
        return attributesObject
    }

    /**
     * Creates an Event object with the specified parameters.
     * Automatically generates timestamp and unique identifier.
     *
     * @param cuid The Customer User ID
     * @param category The event category (e.g., "USER")
     * @param eventType The specific event type (e.g., "user_signin")
     * @param attributesObject JSON object containing event-specific attributes
     * @return Event object ready for queuing
     */
    private fun createEvent(
        cuid: String,
        category: String,
        eventType: String,
        attributesObject: JSONObject
    ): Event {
        val createdAt = Util.getCurrentTimeStamp()
        // A random UUID gives every event its own id, even when two events share the same
        // timestamp.
        val eventId = UUID.randomUUID().toString()
        return Event(
            cuid = cuid,
            category = category,
            name = eventType,
            event_id = eventId,
            created_at = createdAt,
            attributes = attributesObject
        )
    }

    /**
     * Converts a Map<String, Any> to JSONObject.
     * This method handles the conversion of dynamic data structures into JSON format
     * suitable for API transmission.
     *
     * @param map The map to convert to JSON
     * @return JSONObject representation of the input map, or empty JSONObject if conversion fails
     */
    private fun mapToJson(map: Map<String, Any?>?): JSONObject = try {
        val gson = Gson()
        // Gson turns the map into a tree first, so nested maps and lists become JSON. Any failure,
        // including a non-object result, falls back to an empty object instead of throwing.
        val gsonObj = map?.let { gson.toJsonTree(it).asJsonObject }
        JSONObject(gsonObj?.toString() ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * Gets the visitor ID for sending alongside CUID in legacy flow.
     * This enables merging between legacy and anonymous flows.
     * Returns null if SDK works fully on legacy flow without any merge initiation.
     *
     * @return Visitor ID if available, null otherwise
     */
    override fun getVisitorId(): String? {
        val visitorId = SharedPrefsHelper.read("VISITOR_ID", "")
        // A blank stored value is reported as null so callers have a single "absent" case.
        return visitorId.ifBlank { null }
    }

    /**
     * Gets the CUID (Customer User ID) if user is registered.
     * @return CUID if available, null otherwise
     */
    override fun getCuid(): String? {
        val cuid = SharedPrefsHelper.read("CUID", "")
        return cuid.ifBlank { null }
    }

    /**
     * Gets the FCM push token if available.
     * @return FCM token if available, null otherwise
     */
    override fun getFcmToken(): String? {
        val token = SharedPrefsHelper.read("PUSH_TOKEN", "")
        return token.ifBlank { null }
    }

    /**
     * Returns true if the user has granted push notification permission.
     */
    fun isPushOptedIn(): Boolean = SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED", false)

    /**
     * Saves the identifier type of the CUID.
     *
     * @param type The identifier type to store
     */
    override fun saveCuidIdentifierType(type: String) {
        SharedPrefsHelper.write("CUID_IDENTIFIER_TYPE", type)
    }

    /**
     * Gets the stored identifier type of the CUID.
     * @return Identifier type if available, null otherwise
     */
    override fun getCuidIdentifierType(): String? {
        val type = SharedPrefsHelper.read("CUID_IDENTIFIER_TYPE", "")
        return type.ifBlank { null }
    }

    /**
     * Pushes a user sign-up event to the Hydra platform.
     *
     * This should be called when a new user successfully registers in your app.
     * The event will be queued and sent to the Hydra platform for analytics processing.
     *
     * ## Required Parameters
     * - [cuid]: Unique identifier for the user (e.g., email, user ID)
     *
     * ## Optional Parameters
     * - [firstName]: User's first name
     * - [lastName]: User's last name
     * - [email]: User's email address
     * - [phone]: User's phone number
     * - [identifierType]: The identifier type for login ID (e.g., "email", "phone")
     *
     * ## Example Usage
     * ```kotlin
     * // Complete registration
     * analyticsManager.pushUserSignup(
     *     cuid = "user123",
     *     firstName = "John",
     *     lastName = "Doe",
     *     email = "john@example.com",
     *     phone = "+1234567890",
     *     identifierType = "email"
     * )
     * ```
     *
     * @param cuid Unique identifier for the user (required)
     * @param firstName User's first name (optional)
     * @param lastName User's last name (optional)
     * @param email User's email address (optional)
     * @param phone User's phone number (optional)
     * @param identifierType Optional explicit identifier type override.
     */
    override fun pushUserSignup(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        customData: Map<String, Any>?,
        identifierType: String?,
    ) {
        if (cuid.isEmpty()) {
            Logger.d("User Signup failed as one of the required parameter is empty")
            return
        }
        // Capture previous-session flag before saving the user details.
        val hasPreviousSession = SharedPrefsHelper.read("HAS_PREVIOUS_SESSION", false)

        saveUserDetails(cuid, firstName, lastName, email, phone)

        val userState = getCurrentUserState()

        // For VISITOR state, delegate to AnonymousFlowManager
        if (userState != UserState.LEGACY_REGISTERED) {
            CoroutineScope(Dispatchers.IO).launch {
                val attributes = buildUserEventAttributes(cuid, firstName, lastName, email, phone, customData)
                val loginIdentifierType = getLoginIdentifierType()
                    ?: identifierType?.takeIf { it.isNotBlank() }
                    ?: when {
                        android.util.Patterns.EMAIL_ADDRESS.matcher(cuid).matches() -> "email"
                        cuid.all { it.isDigit() || it == '+' } -> "mobile"
                        else -> "externalId"
                    }
                attributes["method"] = loginIdentifierType
                attributes["success"] = true
                attributes["login_type"] = if (hasPreviousSession) "returning" else "new_session"
                // This path records the event as "user_signin" even though it is a sign-up; the
                // visitor flow treats both the same. Each call gets its own HashMap copy so the
                // two managers do not share one mutable map.
                coreState.anonymousFlowManager?.cacheUserEvent(cuid, "user_signin", HashMap(attributes))
                coreState.anonymousFlowManager?.mergeUserProfile(cuid, HashMap(attributes), identifierType)
            }
            return
        }

        /// Original flow when userState == LEGACY_REGISTERED
        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = createAttributesObject(cuid, firstName, lastName, email, phone, customData)
            val event = createEvent(
                cuid = cuid,
                category = "USER",
                eventType = "user_signup",
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_SIGN_UP)
        }
    }

    /**
     * Pushes a user sign-in event to the Hydra platform.
     *
     * This should be called when an existing user successfully signs in to your app.
     * The event will be queued and sent to the Hydra platform for analytics processing.
     *
     * ## Required Parameters
     * - [cuid]: Unique identifier for the user (e.g., email, user ID)
     *
     * ## Optional Parameters
     * - [firstName]: User's first name
     * - [lastName]: User's last name
     * - [email]: User's email address
     * - [phone]: User's phone number
     * - [identifierType]: The identifier type for login ID (e.g., "email", "phone")
     *
     * ## Example Usage
     * ```kotlin
     * // Complete sign-in
     * analyticsManager.pushUserSignin(
     *     cuid = "user123",
     *     firstName = "John",
     *     lastName = "Doe",
     *     email = "john@example.com",
     *     phone = "+1234567890",
     *     identifierType = "email"
     * )
     * ```
     *
     * @param cuid Unique identifier for the user (required)
     * @param firstName User's first name (optional)
     * @param lastName User's last name (optional)
     * @param email User's email address (optional)
     * @param phone User's phone number (optional)
     * @param identifierType Optional explicit identifier type override.
     */
    override fun pushUserSignin(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        customData: Map<String, Any>?,
        identifierType: String?,
    ) {
        if (cuid.isEmpty()) {
            Logger.d("User Sign failed as cuid is empty")
            return
        }

        // Capture previous-session flag before saving the user details.
        val hasPreviousSession = SharedPrefsHelper.read("HAS_PREVIOUS_SESSION", false)

        // Save user details to preferences
        saveUserDetails(cuid, firstName, lastName, email, phone)

        val userState = getCurrentUserState()

        // For VISITOR state, delegate to AnonymousFlowManager
        if (userState != UserState.LEGACY_REGISTERED) {
            CoroutineScope(Dispatchers.IO).launch {
                val attributes = buildUserEventAttributes(cuid, firstName, lastName, email, phone, customData)
                val loginIdentifierType = getLoginIdentifierType()
                    ?: identifierType?.takeIf { it.isNotBlank() }
                    ?: when {
                        android.util.Patterns.EMAIL_ADDRESS.matcher(cuid).matches() -> "email"
                        cuid.all { it.isDigit() || it == '+' } -> "mobile"
                        else -> "externalId"
                    }
                attributes["method"] = loginIdentifierType
                attributes["success"] = true
                attributes["login_type"] = if (hasPreviousSession) "returning" else "new_session"
                coreState.anonymousFlowManager?.cacheUserEvent(cuid, "user_signin", HashMap(attributes))
                coreState.anonymousFlowManager?.mergeUserProfile(cuid, HashMap(attributes), identifierType)
            }
            return
        }

        /// Original flow when userState == LEGACY_REGISTERED

        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = createAttributesObject(cuid, firstName, lastName, email, phone, customData)
            val event = createEvent(
                cuid = cuid,
                category = "USER",
                eventType = "user_signin",
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_SIGN_IN)
        }
    }

    /**
     * Pushes a user profile update event to the Hydra platform.
     *
     * This should be called when user profile information changes in your app.
     * In the visitor flow a blank [cuid] updates the visitor profile instead.
     */
    override fun pushUserUpdate(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        customData: Map<String, Any>?,
        subscriptions: List<Any>?,
        updateType: UserUpdateType
    ) {
        // For VISITOR state, delegate to AnonymousFlowManager
        if (getCurrentUserState() != UserState.LEGACY_REGISTERED) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val visitorSession = getVisitorSession()
                    if (visitorSession == null) {
                        Logger.d("pushUserUpdate: VISITOR state but no visitor session found")
                        return@launch
                    }
                    // Visitor-only update — use the visitor profile API.
                    if (cuid.isBlank()) {
                        val extendedFields = buildMap<String, Any> {
                            if (!firstName.isNullOrBlank()) put("firstName", firstName)
                            if (!lastName.isNullOrBlank()) put("lastName", lastName)
                            if (customData != null) putAll(customData)
                        }.ifEmpty { null }
                        val request = buildVisitorProfileRequest(
                            visitorExternalId = visitorSession.visitorExternalId,
                            extendedFields = extendedFields
                        )
                        coreState.anonymousFlowManager?.updateVisitorProfile(
                            visitorSession.visitorExternalId,
                            request
                        )
                        return@launch
                    }
                    // Post-merge CUID path — build the combined attribute payload and
                    // track it as a user event.
                    val userEventAttributes = buildUserEventAttributes(
                        cuid,
                        firstName,
                        lastName,
                        email,
                        phone,
                        customData,
                        updateType,
                        subscriptions
                    )
                    // Details are saved only on this post-merge path, after the attributes are
                    // built; the visitor-only update above persists nothing.
                    saveUserDetails(cuid, firstName, lastName, email, phone)
                    coreState.anonymousFlowManager?.trackUserEvent(
                        cuid,
                        "user_update",
                        HashMap(userEventAttributes)
                    )
                } catch (e: Exception) {
                    Logger.e("pushUserUpdate failed: ${e.message}")
                }
            }
            return
        }

        // Original flow when userState == LEGACY_REGISTERED
        if (cuid.isEmpty()) {
            Logger.d("User update failed as cuid is empty")
            return
        }
        saveUserDetails(cuid, firstName, lastName, email, phone)
        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = createAttributesObject(
                cuid, firstName, lastName, email, phone, customData, updateType
            )
            // Add subscriptions if provided
            setSubscriptionsInAttributes(subscriptions, attributesObject)
            val event = createEvent(
                cuid = cuid,
                category = "USER",
                eventType = "user_update",
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_UPDATE)
        }
    }

    /**
     * Auto-triggered user update when device-level properties change (permissions, tokens, etc.).
     * Uses the stored CUID instead of taking one from the caller.
     *
     * Use this for:
     * - Permission state changes
     * - Token updates (FCM, Mi Push)
     * - Device property changes
     *
     * For developer-initiated user profile updates with CUID, use pushUserUpdate() instead.
     *
     * @param pushOpted The new push opt-in state, if known
     * @param updateType The reason for the auto-update (required)
     */
    override fun pushUserAutoUpdate(pushOpted: Boolean?, updateType: UserUpdateType) {
        // For VISITOR state, build payload and track via user events tracking
        if (getCurrentUserState() != UserState.LEGACY_REGISTERED) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val visitorSession = getVisitorSession()
                    if (visitorSession == null) {
                        Logger.d("pushUserAutoUpdate: VISITOR state but no visitor session found")
                        return@launch
                    }
                    // Post-merge CUID path — auto update payload with push opt preference
                    val activeCuid = SharedPrefsHelper.read("CUID", "")
                    // Before cuid is available (e.g. pre-login push permission change),
                    // route via visitor profile API.
                    if (activeCuid.isBlank()) {
                        val extendedFields = buildMap<String, Any> {
                            // Push opt-in is sent as the strings "yes" or "no"; an unknown value
                            // (null) sends no consent field at all.
                            if (pushOpted != null) put("consent", if (pushOpted) "yes" else "no")
                        }.ifEmpty { null }
                        val request = buildVisitorProfileRequest(
                            visitorExternalId = visitorSession.visitorExternalId,
                            extendedFields = extendedFields
                        )
                        coreState.anonymousFlowManager?.updateVisitorProfile(
                            visitorSession.visitorExternalId,
                            request
                        )
                        return@launch
                    }
                    val userEventAttributes = buildUserEventAttributes(
                        cuid = activeCuid,
                        updateType = updateType,
                        autoGenerated = true
                    )
                    // Overrides the push_opted value read from preferences inside
                    // createAttributesObject, so the new value wins even if storage is not yet
                    // updated.
                    pushOpted?.let { userEventAttributes.put("push_opted", it) }
                    coreState.anonymousFlowManager?.trackUserEvent(
                        activeCuid,
                        "user_update",
                        HashMap(userEventAttributes)
                    )
                } catch (e: Exception) {
                    Logger.e("pushUserAutoUpdate failed: ${e.message}")
                }
            }
            return
        }

        // Original flow when userState == LEGACY_REGISTERED
        val cuid = SharedPrefsHelper.read("CUID", "")

        // Only proceed if we have a CUID
        if (cuid.isBlank()) {
            Logger.d("User update failed as cuid is empty")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = createAttributesObject(
                cuid = cuid,
                firstName = null,
                lastName = null,
                email = null,
                phone = null,
                customData = null,
                updateType = updateType
            )

            // Override the stored push_opted with the incoming value, if any.
            if (pushOpted != null) attributesObject.put("push_opted", pushOpted)

            // Mark as auto-generated
            attributesObject.put("auto_generated", true)

            val event = createEvent(
                cuid = cuid,
                category = "USER",
                eventType = "user_update",
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_UPDATE)
        }
    }

    /**
     * Signs out the current user from the Hydra platform.
     *
     * This method performs the following actions:
     * - Sends a user sign-out event to the platform
     * - Notifies user-specific managers (gamification, in-app, push)
     * - Clears shared preferences, keeping the push token and permission
     * - Reinitializes the flow for anonymous session
     *
     * ## Usage
     * ```kotlin
     * analyticsManager.pushUserSignOut("previous-user-id")
     * ```
     *
     * @param cuid The Customer User ID of the user being signed out.
     */
    override fun pushUserSignOut(cuid: String) {
        // Outside LEGACY_REGISTERED, sign-out is handed off even when cuid is empty; the empty
        // check applies only to the legacy flow.
        if (getCurrentUserState() != UserState.LEGACY_REGISTERED) {
            CoroutineScope(Dispatchers.IO).launch {
                pushUserSignOutFlow(cuid)
            }
            return
        }
        if (cuid.isEmpty()) {
            Logger.d("User Sign out failed as cuid is empty")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = createAttributesObject(cuid, null, null, null, null, null)
            val event = createEvent(
                cuid = cuid,
                category = "USER",
                eventType = "user_signout",
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_OUT)
            // Notify managers via HydraCoreState
            coreState.gamificationFlowManager?.onSignOut()
            InAppManager.onLogout(context, cuid)
            HydraPushManager.onLogOut(context)
            // Preserve push info
            Util.cachePushInfo()
            // Clear all shared preferences
            SharedPrefsHelper.removeAll()
            // Push token and permission survive removeAll through the cache taken just before. The
            // casts throw if the cache lacks those entries or holds another type, and that would
            // skip re-initialization.
            val map = Util.getCachedData()
            SharedPrefsHelper.write("PUSH_TOKEN", map["push_token"] as String)
            SharedPrefsHelper.write(
                "PUSH_PERMISSION_GRANTED",
                map["push_permission"] as Boolean
            )
            // Reinitialize flow for anonymous session
            flowInitialized.set(false)
            initializeFlow()
        }
    }

    /**
     * Pushes a DLR event to the Hydra platform.
     *
     * ## DLR Event Structure
     * - **Category**: "DLR" (automatically set)
     * - **Event Type**: The provided [eventName] parameter
     * - **Required**: In the legacy flow the user must be signed in (cuid in SharedPreferences)
     *
     * ## Usage
     * ```kotlin
     * analyticsManager.pushDLREvent(
     *     eventName = "campaign_click",
     *     attributes = mapOf(
     *         "campaign_id" to "summer2024",
     *         "source" to "email"
     *     )
     * )
     * ```
     *
     * @param eventName Name of the DLR event.
     * @param attributes Optional map of key-value that provides additional event data.
     *                  If null, creates an empty JSON object.
     */
    override fun pushDLREvent(eventName: String, attributes: Map<String, Any?>?) {
        if (eventName.isEmpty()) {
            Logger.d("Event name should not be empty")
            return
        }

        // Read before the state branch so the visitor flow gets the cuid too, or "" before login.
        val cuid = SharedPrefsHelper.read("CUID", "")

        if (getCurrentUserState() != UserState.LEGACY_REGISTERED) {
            // The attributes are serialised on the calling thread; a conversion failure yields
            // "{}" rather than an exception.
            val dlrData = mapToJson(attributes).toString()
            CoroutineScope(Dispatchers.IO).launch {
                coreState.anonymousFlowManager?.trackDLREvent(cuid, eventName, dlrData)
            }
            return
        }

        // contains() checks key presence, so an empty stored CUID still passes this check.
        if (!SharedPrefsHelper.contains("CUID")) {
            Logger.d("User is not sign in")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = mapToJson(attributes).apply {
                // Written after the conversion so "cuid" overrides any caller attribute with the
                // same key.
                put("cuid", cuid)
            }
            val event = createEvent(
                cuid = cuid,
                category = "DLR",
                eventType = eventName,
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_DLR)
        }
    }

    /**
     * Pushes a behavioral event to the Hydra platform for user behavior analytics.
     *
     * Behavioral events are used to track user interactions, actions, and behaviors
     * within your application. This includes screen views, button clicks, feature usage,
     * and any other user actions you want to analyze.
     *
     * ## Behavioral Event Structure
     * - **Category**: "BE" (automatically set)
     * - **Event Type**: The provided [eventName] parameter
     * - **Required**: In the legacy flow the user must be signed in (cuid in SharedPreferences)
     *
     * ## Usage
     * ```kotlin
     * // Track button click
     * analyticsManager.pushEvent(
     *     eventName = "buy_now_clicked",
     *     attributes = mapOf(
     *         "product_id" to "prod_123",
     *         "price" to 99.99,
     *         "currency" to "USD"
     *     )
     * )
     *
     * // Track feature usage
     * analyticsManager.pushEvent(
     *     eventName = "feature_used",
     *     attributes = mapOf("feature_name" to "search")
     * )
     * ```
     *
     * @param eventName Name of the behavioral event.
     * @param attributes Optional map of key-value that provides additional event data.
     *                  If null, creates an empty JSON object.
     */
    override fun pushEvent(eventName: String, attributes: Map<String, Any>?) {
        val cuid = SharedPrefsHelper.read("CUID", "")

        if (getCurrentUserState() != UserState.LEGACY_REGISTERED) {
            CoroutineScope(Dispatchers.IO).launch {
                // A null attribute map becomes empty because the visitor tracker takes a non-null
                // HashMap.
                val attributesMap = attributes ?: emptyMap()
                coreState.anonymousFlowManager?.trackBEEvent(cuid, eventName, HashMap(attributesMap))
                InAppManager.onBehaviourEventOccurrence(context, eventName, attributes)
            }
            return
        }

        if (!SharedPrefsHelper.contains("CUID")) {
            Logger.d("User is not sign in")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val attributesObject = mapToJson(attributes)
            val event = createEvent(
                cuid = cuid,
                category = "BE",
                eventType = eventName,
                attributesObject = attributesObject
            )
            eventManager.queueEvent(context, event, EventType.EVENT_BEHAVIORAL)
            // In-app triggers are evaluated in both flows, after the event is queued or tracked;
            // they receive the original map, not the JSON.
            InAppManager.onBehaviourEventOccurrence(context, eventName, attributes)
        }
    }

    /**
     * Convenience method to track screen views as behavioral events.
     *
     * Automatically creates a `screen_view` event with screen-specific attributes
     * and merges any additional attributes provided.
     *
     * ## Example Usage
     * ```kotlin
     * analyticsManager.pushScreenView("Home", "HomeActivity", null, null)
     * analyticsManager.pushScreenView("Product", null, "/product/123",
     *     mapOf("product_id" to "prod_123"))
     * ```
     *
     * @param screenName Human-readable name of the screen (e.g. "Home", "Product Details")
     * @param screenClass Optional Activity or Fragment class name
     * @param url Optional URL or route identifier for the screen
     * @param extraAttributes Optional additional event attributes
     */
    override fun pushScreenView(
        screenName: String,
        screenClass: String?,
        url: String?,
        extraAttributes: Map<String, Any>?
    ) {
        val attributes = mutableMapOf<String, Any>()
        attributes["screen_name"] = screenName
        screenClass?.let { attributes["screen_class"] = it }
        url?.let { attributes["url"] = it }
        // Applied last, so caller extras override screen_name, screen_class and url.
        extraAttributes?.let { attributes.putAll(it) }
        pushEvent("screen_view", attributes)
    }

    /**
     * Constructs a JSON array containing push notification tokens.
     *
     * This function retrieves push notification tokens from SharedPreferences and
     * adds them to a JSON array with appropriate metadata. It supports both FCM
     * (Firebase Cloud Messaging) and Mi Push tokens.
     *
     * ## Token Types Supported
     * - **FCM Token**: Android push notifications (gateway: "android")
     * - **Mi Push Token**: Xiaomi device push notifications (gateway: "xiaomi")
     *
     * ## Token Structure
     * Each token entry includes:
     * - interface_id: The actual push notification token string
     * - gateway: The push notification service type
     * - gateway_region: Data region (for Mi Push tokens, defaults to "India")
     *
     * ## Usage Example
     * ```kotlin
     * // Called internally by createAttributesObject()
     * val tokenArray = getTokenArray()
     * // Returns JSONArray like:
     * // [
     * //   {"interface_id": "fcm_token_here", "gateway": "android"},
     * //   {"interface_id": "mi_token_here", "gateway": "xiaomi", "gateway_region": "India"}
     * // ]
     * ```
     *
     * @return JSONArray containing all available push notification tokens.
     *         Returns empty array if no tokens are found.
     */
    fun getTokenArray(): JSONArray {
        val fcmToken = SharedPrefsHelper.read("PUSH_TOKEN", "")
        val miToken = SharedPrefsHelper.read("MI_PUSH_TOKEN", "")
        // Region defaults to "India" only when none is stored; it is sent only alongside a Mi
        // token.
        val miGatewayRegion = SharedPrefsHelper.read("MI_PUSH_DATA_REGION", "India")

        val jsonArray = JSONArray()

        // Add FCM token if available
        if (fcmToken.isNotBlank()) {
            val jsonObject = JSONObject()
            jsonObject.put("interface_id", fcmToken)
            jsonObject.put("gateway", "android")
            jsonArray.put(jsonObject)
        }

        // Add Mi Push token if available
        if (miToken.isNotBlank()) {
            val jsonObject = JSONObject()
            jsonObject.put("interface_id", miToken)
            jsonObject.put("gateway", "xiaomi")
            jsonObject.put("gateway_region", miGatewayRegion)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Builds user event attributes map for the anonymous flow.
     * Converts createAttributesObject() result to Map<String, Any> format.
     * Used when userState != LEGACY_REGISTERED and we delegate to AnonymousFlowManager.
     *
     * @param cuid Customer User ID
     * @param firstName User's first name
     * @param lastName User's last name
     * @param email User's email
     * @param phone User's phone number
     * @param customData Custom attributes
     * @param updateType Optional type of update being performed
     * @param subscriptions Optional subscriptions to include
     * @param autoGenerated Whether to mark the payload as auto-generated
     * @return Map containing all event attributes
     */
    internal fun buildUserEventAttributes(
        cuid: String,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        phone: String? = null,
        customData: Map<String, Any>? = null,
        updateType: UserUpdateType? = null,
        subscriptions: List<Any>? = null,
        autoGenerated: Boolean = false
    ): MutableMap<String, Any> {
        // Reuse existing createAttributesObject() method
        val jsonObj = createAttributesObject(cuid, firstName, lastName, email, phone, customData, updateType)

        // Add subscriptions if provided
        setSubscriptionsInAttributes(subscriptions, jsonObj)
        // Set after subscriptions, so it overrides any auto_generated key coming from custom data
        // placement.
        if (autoGenerated) jsonObj.put("auto_generated", true)

        // Convert JSONObject to Map<String, Any>
        return jsonObjectToMap(jsonObj)
    }

    /**
     * Converts JSONObject to Map<String, Any>.
     * Converts nested JSONObjects recursively and JSONArrays into lists.
     *
     * @param json JSONObject to convert
     * @return Map representation of the JSON object
     */
    private fun jsonObjectToMap(json: JSONObject): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            // Nested objects become maps, but array elements are copied as-is, so objects inside
            // an array stay JSONObject. Null values appear as JSONObject.NULL.
            map[key] = when (value) {
                is JSONObject -> jsonObjectToMap(value) // Recursively convert nested JSONObjects
                is JSONArray -> {
                    // Convert JSONArray to List<Any> while preserving all items
                    val list = mutableListOf<Any>()
                    for (i in 0 until value.length()) {
                        list.add(value.get(i))
                    }
                    list
                }
                else -> value
            }
        }
        return map
    }

    /**
     * Sets subscriptions into the attributes object.
     *
     * Converts the provided list of subscriptions into a [JSONArray] using [Gson]
     * and inserts it into [attributesObject] under the `"subscriptions"` key.
     *
     * If the provided [subscriptions] list is null or empty, this method
     * does nothing and leaves [attributesObject] unchanged.
     *
     * @param subscriptions
     * The list of subscriptions to add to the payload.
     *
     * @param attributesObject
     * The target JSON payload to which the subscriptions array will be added.
     */
    private fun setSubscriptionsInAttributes(
        subscriptions: List<Any>?,
        attributesObject: JSONObject
    ) {
        // Null or empty lists leave the payload unchanged; a conversion failure is logged and the
        // subscriptions key is skipped without failing the event.
        if (subscriptions?.isNotEmpty() == true) {
            try {
                val gson = Gson()
                val subscriptionsJsonArray =
                    gson.toJsonTree(subscriptions).asJsonArray
                val jsonArray = JSONArray(subscriptionsJsonArray.toString())
                attributesObject.put("subscriptions", jsonArray)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets custom attributes into the attributes object.
     *
     * Converts the provided custom data map into JSONObject and inserts it into
     * [attributesObject] under the `"custom_data"` key.
     *
     * @param customData The custom attributes as Map<String, Any>
     * @param attributesObject The target JSON payload to which custom data will be added
     */
    private fun setCustomDataInAttributes(
        customData: Map<String, Any>?,
        attributesObject: JSONObject
    ) {
        // An empty map adds no custom_data key, rather than an empty object.
        if (customData?.isNotEmpty() == true) {
            attributesObject.put("custom_data", mapToJson(customData))
        }
    }

    /**
     * Builds a [VisitorRequest] object containing the visitor profile information.
     *
     * This method prepares the payload used to update a visitor profile
     * using the SDK-provided visitor external ID. It accepts extended fields
     * and wraps the communication channels inside the standard
     * [VisitorProfile] model before returning the final API-ready [VisitorRequest].
     *
     * @param visitorExternalId The visitor’s stable session-level external ID generated by the SDK.
     * @param extendedFields Optional map containing additional visitor attributes.
     * @return A fully constructed [VisitorRequest] object that contains both core identifiers
     *         and the provided extended fields.
     */
    internal fun buildVisitorProfileRequest(visitorExternalId: String, extendedFields: Map<String, Any>? = null,): VisitorRequest {

        // Build communication channels
        val commChannels = mutableListOf<CommunicationChannel>()

        // Build push subscriptions for FCM
        getFcmToken()?.let { fcmToken ->
            commChannels.add(
                CommunicationChannel(
                    type = "android",
                    value = fcmToken,
                    attributes = mapOf("gateway" to "fcm")
                )
            )
        }

        // Create visitor profile with all channels wrapped in array
        val profiles = listOf(
            VisitorProfile(
                commChannels = commChannels
            )
        )

        // Return visitor request with extended fields
        return VisitorRequest(
            profiles = profiles,
            visitorExternalId = visitorExternalId,
            extendedFields = extendedFields
        )
    }

    // ============================================
    // Visitor State Management
    // ============================================

    /**
     * Saves visitor session information to SharedPreferences.
     *
     * @param visitorId The server-issued visitor ID
     * @param visitorExternalId The client-generated visitor reference ID (UUID)
     * @param expiryTime The visitor session expiry timestamp
     */
    override fun saveVisitorSession(visitorId: String, visitorExternalId: String, expiryTime: Long) {
        SharedPrefsHelper.write("VISITOR_ID", visitorId)
        SharedPrefsHelper.write("VISITOR_REF_ID", visitorExternalId)
        SharedPrefsHelper.write("VISITOR_EXPIRY_TIME", expiryTime)
    }

    /**
     * Sets the current user state in SharedPreferences and notifies HydraAPI.
     * Bridges the internal UserStateManager with the public HydraAPI.getUserState() API.
     *
     * @param state The user state name ("NONE", "VISITOR", "SIGNED_OUT", "LEGACY_REGISTERED")
     */
    override fun setUserState(state: String) {
        SharedPrefsHelper.write("USER_STATE", state)
        try {
            // The raw string is persisted even when it names no UserState; only valid names reach
            // notifyUserStateChanged.
            val userState = UserState.valueOf(state)
            HydraAPI.notifyUserStateChanged(userState)
        } catch (_: IllegalArgumentException) {
            // Unknown state name, ignore
        }
    }

    /**
     * Gets the current visitor session information.
     *
     * @return VisitorSession object if a visitor session exists, null otherwise
     */
    override fun getVisitorSession(): VisitorSession? {
        val visitorId = SharedPrefsHelper.read("VISITOR_ID", "")
        val visitorExternalId = SharedPrefsHelper.read("VISITOR_REF_ID", "")
        val expiryTime = SharedPrefsHelper.read("VISITOR_EXPIRY_TIME", 0L)

        // A session needs both ids present; a missing expiry is read as 0 and does not reject the
        // session.
        return if (visitorId.isNotEmpty() && visitorExternalId.isNotEmpty()) {
            VisitorSession(visitorId, visitorExternalId, expiryTime)
        } else {
            null
        }
    }

    /**
     * Gets the current user state name for API payload.
     *
     * @return User state name from UserState enum ("NONE", "VISITOR", "SIGNED_OUT", "LEGACY_REGISTERED")
     */
    fun getUserStateName(): String =
        SharedPrefsHelper.read("USER_STATE", UserState.LEGACY_REGISTERED.name)

    override fun getUserState(): String = getUserStateName()

    /**
     * Gets the device advertising ID.
     * @return Advertising ID if available, null otherwise
     */
    fun getAdvertisingId(): String? = deviceInfo.advertisementId

    /**
     * Gets the device ID.
     * @return Device ID if available, null otherwise
     */
    fun getDeviceId(): String? = deviceInfo.getDeviceCachedInfo()?.deviceId

    /**
     * Gets the device brand name (manufacturer).
     * Returns the device manufacturer (e.g. "Samsung", "Google", "Xiaomi", "OnePlus").
     *
     * @return Device brand if available, null otherwise
     */
    fun getDeviceBrand(): String? = deviceInfo.getDeviceCachedInfo()?.deviceBrand

    /**
     * Gets the account ID from configuration.
     * @return Account ID
     */
    fun getAccountId(): String = config.accountId

    /**
     * Gets the login identifier type if available.
     * Returns the identifier type used by the user to log in (e.g. "email", "mobile", "externalId").
     *
     * @return Login identifier type if available, null otherwise
     */
    fun getLoginIdentifierType(): String? {
        val type = SharedPrefsHelper.read("LOGIN_IDENTIFIER_TYPE", "")
        return type.ifBlank { null }
    }

    // ============================================
    // Event Session Management
    // ============================================

    /**
     * Returns the persisted event session ID, creating a new one if none exists
     * or if the current session has expired.
     *
     * A session is considered expired when more than [EVENT_SESSION_TIMEOUT_MS]
     * (30 minutes) have elapsed since it was created.
     *
     * When an existing session ID is replaced, the `HAS_PREVIOUS_SESSION` flag is set
     * to `true` so callers can differentiate returning users from first-time logins.
     */
    override fun getOrCreateEventSessionId(): String {
        val existingId = SharedPrefsHelper.read("EVENT_SESSION_ID", "")
        val createdAt = SharedPrefsHelper.read("EVENT_SESSION_AT", 0L)
        val now = System.currentTimeMillis()
        // Blank id or age over EVENT_SESSION_TIMEOUT_MS starts a new session; e.g. created at
        // 1,000,000 ms and now 2,800,001 ms gives an age of 1,800,001 ms, one past the 1,800,000
        // ms limit, so a new id is issued. A stored time of 0 with a non-blank id always counts as
        // expired.
        val isExpired = existingId.isBlank() || (now - createdAt) > EVENT_SESSION_TIMEOUT_MS
        return if (isExpired) {
            val newId = UUID.randomUUID().toString()
            // HAS_PREVIOUS_SESSION is only set when a real prior id is being replaced, never on
            // the very first session, so sign-in can report "returning" versus "new_session".
            if (existingId.isNotBlank()) SharedPrefsHelper.write("HAS_PREVIOUS_SESSION", true)
            SharedPrefsHelper.write("EVENT_SESSION_ID", newId)
            // The creation time is written only when a new id is issued, so the 30-minute window
            // counts from session start, not from the last event.
            SharedPrefsHelper.write("EVENT_SESSION_AT", now)
            newId
        } else {
            existingId
        }
    }

    /**
     * Clears the persisted event session ID and its creation timestamp.
     */
    override fun clearEventSession() {
        SharedPrefsHelper.remove("EVENT_SESSION_ID")
        SharedPrefsHelper.remove("EVENT_SESSION_AT")
    }

    // ============================================
    // Flow Initialization
    // ============================================

    /**
     * Initializes the visitor flow by fetching account configuration from the backend.
     *
     * Uses [AtomicBoolean.compareAndSet] on [flowInitialized] to guard against
     * re-initialization. The flag is reset on sign-out ([pushUserSignOut]).
     */
    suspend fun initializeFlow() {
        Logger.d("initializeFlow", "Initiation")
        // Guard: only allow one initialization at a time within the same session
        if (!flowInitialized.compareAndSet(false, true)) {
            Logger.d("initializeFlow already running or completed, skipping duplicate call")
            return
        }

        // Missing core managers end initialization silently, with no flow-initialized
        // notification.
        val userStateManager = coreState.userStateManager ?: return
        val configManager = coreState.configManager ?: return
        val networkManager = coreState.networkManager ?: return

        val state = userStateManager.getCurrentState()
        val anonymousFlowManagerForLaunch = coreState.anonymousFlowManager

        // Fire app_launched tracking call on fresh launch
        anonymousFlowManagerForLaunch?.onAppLaunched()

        when (state) {
            // NONE - Initialize as visitor
            // SIGNED_OUT - Re-initialize as visitor
            UserState.NONE, UserState.SIGNED_OUT -> {
                // A network-backed check that decides between the legacy and visitor flows for
                // NONE and SIGNED_OUT.
                val isAnonymousFlowEnabled =
                    configManager.fetchVisitorConfig(networkManager)
                HydraAPI.notifyConfigFetched(isAnonymousFlowEnabled)
                // If anonymous flow is disabled, set state as LEGACY_REGISTERED
                if (!isAnonymousFlowEnabled) {
                    // set user state as legacy registered.
                    userStateManager.setState(
                        UserState.LEGACY_REGISTERED
                    )
                    Logger.d(
                        "initializeFlow",
                        "Legacy flow active — visitor APIs unavailable or disabled for this account"
                    )

                    // Legacy readiness is announced before the general flow-initialized signal;
                    // both carry the state that was just set.
                    Logger.onLegacyFlowReady()
                    HydraAPI.notifyLegacyFlowReady()
                    HydraAPI.notifyFlowInitialized(userStateManager.getCurrentState())
                    return
                }

                // Create visitor session if AnonymousFlowManager is available
                anonymousFlowManagerForLaunch?.initializeVisitorSession() ?: run {
                    // Fallback: Set state to VISITOR if AnonymousFlowManager not available
                    userStateManager.setState(UserState.VISITOR)
                }

                // Send visitor ready signal
                if (userStateManager.getCurrentState() == UserState.VISITOR) {
                    HydraAPI.notifyVisitorSessionReady()
                }
                HydraAPI.notifyFlowInitialized(userStateManager.getCurrentState())
                return
            }

            // VISITOR - Check visitor session state, then send ready signal
            UserState.VISITOR -> {
                anonymousFlowManagerForLaunch?.checkVisitorExpiry()
                HydraAPI.notifyFlowInitialized(userStateManager.getCurrentState())
                return
            }

            // LEGACY_REGISTERED and any other state - no visitor flow
            else -> {
                HydraAPI.notifyFlowInitialized(userStateManager.getCurrentState())
                return
            }

        }
    } // end initializeFlow

    companion object {
        /** Maximum age of an event session before a new one is created. */
        private const val EVENT_SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
