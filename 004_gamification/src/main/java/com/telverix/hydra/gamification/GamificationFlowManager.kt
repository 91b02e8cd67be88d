package com.telverix.hydra.gamification

import android.util.Log

import com.telverix.hydra.gamification.interfaces.IGamificationBEReporter
import com.telverix.hydra.gamification.interfaces.IGamificationDeviceInfo
import com.telverix.hydra.gamification.interfaces.IGamificationNetworkManager
import com.telverix.hydra.gamification.interfaces.IGamificationStateStore
import com.telverix.hydra.gamification.model.AnalyticsEvent
import com.telverix.hydra.gamification.model.Campaign
import com.telverix.hydra.gamification.model.CampaignBanner
import com.telverix.hydra.gamification.model.CampaignResponse
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.model.EntryPointState
import com.telverix.hydra.gamification.model.EntryPointsResponse
import com.telverix.hydra.gamification.model.LoyaltyUrl
import com.telverix.hydra.gamification.model.RegisterRequest
import com.telverix.hydra.gamification.model.UserStateResponse
import com.telverix.hydra.gamification.model.UserStateUpdateRequest
import com.telverix.hydra.gamification.rules.FreshnessManager
import com.telverix.hydra.gamification.rules.GamificationRuleEngine
import com.google.gson.Gson

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates the gamification flow: registration, campaign and entry point loading,
 * user state fetching and rule evaluation.
 *
 * ## Flow Overview
 *
 * **On sign-in / initialization:**
 * ```
 * Step 1: register(userId)          -> obtain JWT token
 * Step 2: loadCampaigns()           -> campaign list (full refresh on every sign-in)
 * Step 3: fetchEntryPoints()        -> parse entry point data
 * Step 4: user/state                -> fetch all user states at sign-in
 * ```
 *
 * **On screen enter / event fire:**
 * ```
 * Re-evaluate rules against cached states and campaigns
 * ```
 *
 * ## Usage
 *
 * ```kotlin
 * val flowManager = GamificationFlowManager(networkManager, stateStore, deviceInfo, config)
 * flowManager.callback = myCallback
 * flowManager.initialize(userId, anonymousId)
 * ```
 */
class GamificationFlowManager(
    internal val networkManager: IGamificationNetworkManager,
    private val stateStore: IGamificationStateStore,
    private val deviceInfo: IGamificationDeviceInfo,
    private val config: GamificationConfig,
) {
    companion object {
        private const val TAG = "GamificationFlowMgr"
    }

    /** Callback listener. Must be set before calling [initialize]. */
    var callback: GamificationCallback? = null

    /** Backend-error reporter, set by the attached container; null when none is attached. */
    var beReporter: IGamificationBEReporter? = null

    /**
     * Theme mode for gamification UI elements.
     *
     * Delegates to [GamificationThemeStore], a process-wide singleton.
     */
    var themeMode: ThemeMode
        get() = GamificationThemeStore.theme
        set(value) {
            GamificationThemeStore.set(value)
        }

    /**
     * Listener invoked with the event name by [notifyEventTrigger].
     */
    var eventTriggerListener: ((String) -> Unit)? = null

    /**
     * Invoked at the end of [onSignOut], after the gamification state has been cleared.
     */
    var onSignOutListener: (() -> Unit)? = null

    /**
     * Global gamification suppression flag.
     */
    @kotlin.concurrent.Volatile
    var isGamificationSuppressed: Boolean = false

    private val gson = Gson()

    // ── State ─────────────────────────────────────────────────────────────────

    private val initMutex = Mutex()
    private val ruleEngine = GamificationRuleEngine(stateStore)
    private val freshnessManager = FreshnessManager(stateStore)

    /** Cached entry point data from the most recent fetchEntryPoints call. */
    private var cachedEntryPoints = listOf<EntryPointData>()

    /** Cached user states from the most recent user/state call. */
    private var cachedUserStates = listOf<EntryPointState>()

    /** Cached campaigns from the most recent loadCampaigns call — used for event URL resolution. */
    private var cachedCampaigns = listOf<Campaign>()

    /** Cached loyalty URLs from the most recent loadCampaigns call. */
    private var cachedLoyaltyUrls = listOf<LoyaltyUrl>()

    /**
     * True after a successful [initialize] in the current process; cleared by [onSignOut].
     */
    @kotlin.concurrent.Volatile
    private var initialized = false

    /** Load persisted EP cache from SharedPrefs into in-memory state on startup. */
    init {
        loadCacheFromDisk()
    }

    /**
     * Populate in-memory caches from SharedPrefs (disk).
     *
     * Called on init. Campaign data is loaded from cache so
     * getCampaignUrl / getCampaignType work before any network call.
     */
    private fun loadCacheFromDisk() {
        // Runs from init, so construction reads storage synchronously on the calling thread.
        val cachedEpJson = stateStore.getCachedEntryPoints()
        // A null or empty string means nothing is cached; saveCachedEntryPoints("") elsewhere
        // writes this same empty marker.
        if (!cachedEpJson.isNullOrEmpty()) {
            try {
                val cachedResponse = gson.fromJson(
                    cachedEpJson,
                    EntryPointsResponse::class.java
                )
                cachedEntryPoints = cachedResponse.data
                Log.d(TAG, "loadCacheFromDisk: loaded ${cachedEntryPoints.size} entry points from SharedPrefs")
            } catch (e: Exception) {
                Log.w(TAG, "loadCacheFromDisk: failed to parse cached entry points: ${e.message}")
            }
        } else {
            Log.d(TAG, "loadCacheFromDisk: no cached entry points in SharedPrefs")
        }

        // Campaign and loyalty URL lists come from one stored response, so they are always loaded
        // or kept together.
        val cachedCampaignsJson = stateStore.getCachedCampaigns()
        if (!cachedCampaignsJson.isNullOrEmpty()) {
            try {
                val cachedResponse = gson.fromJson(
                    cachedCampaignsJson,
                    CampaignResponse::class.java
                )
                cachedCampaigns = cachedResponse.campaigns
                cachedLoyaltyUrls = cachedResponse.loyaltyUrls
                Log.d(TAG, "loadCacheFromDisk: loaded ${cachedCampaigns.size} campaigns, ${cachedLoyaltyUrls.size} loyalty URLs from SharedPrefs")
            } catch (e: Exception) {
                Log.w(TAG, "loadCacheFromDisk: failed to parse cached campaigns: ${e.message}")
            }
        }
    }

    // ── PUBLIC API ────────────────────────────────────────────────────────────

    /**
     * Initialize the full gamification flow: register, load campaigns and user state,
     * fetch entry points.
     *
     * On failure, [callback] receives [GamificationCallback.onInitFailure] with the
     * exception.
     *
     * @param userId     Non-empty user identifier
     * @param anonymousId Optional anonymous ID (nullable)
     */
    suspend fun initialize(userId: String?, anonymousId: String?): Unit = initMutex.withLock {
        // One run at a time: a call that waited finds the first one's result and skips.
        try {
            // Skip if already initialized in this process; cleared by onSignOut().
            if (initialized) {
                Log.d(TAG, "initialize: already initialized this process lifecycle — skip")
                return
            }

            // A null or blank userId reports error code -2, kept apart from the -1 used for every
            // exception caught below.
            if (userId.isNullOrBlank()) {
                Log.w(TAG, "initialize: userId is null/blank — skipping")
                callback?.onInitFailure(GamificationError(-2, "Gamification init skipped: userId (CUID) not available"))
                return
            }
            Log.d(TAG, "initialize: starting for userId=$userId anonymousId=$anonymousId")

            // ── Step 1: Register ──────────────────────────────────────────────
            Log.d(TAG, "initialize: Step 1 — registering user...")
            val registerRequest = RegisterRequest(
                userId = userId,
                anonymousId = anonymousId,
                deviceType = deviceInfo.getDeviceType(),
                deviceId = deviceInfo.getDeviceId(),
                deviceName = deviceInfo.getDeviceName(),
                appVersion = deviceInfo.getAppVersion(),
                fetchLatest = config.writeKey
            )

            // A missing token aborts with an exception caught below, so nothing after this point
            // is saved or cached for this attempt.
            val registerResponse = networkManager.register(registerRequest)
            val newToken = registerResponse.data?.token
                ?: throw IllegalStateException("Register response missing token")

            // The token is saved before the campaign and state requests run, so a later failure
            // leaves a stored token behind; isLoggedIn then reports true and initializeIfNeeded
            // becomes a no-op.
            stateStore.saveToken(newToken)
            Log.d(TAG, "initialize: Step 1 — registered, token obtained")
            // Save clientId if server returned it
            val registeredUser = registerResponse.data?.user
            if (registeredUser != null) {
                // Prefer server-resolved CUID over caller-supplied userId
                (registeredUser.userId ?: userId)?.let { stateStore.saveUserId(it) }
                registeredUser.client?.let { stateStore.saveClientId(it) }
            } else {
                userId?.let { stateStore.saveUserId(it) }
            }

            // ── Step 2 + Step 4: Load campaigns + user/state ──────────────────
            // Campaigns and user states are loaded in parallel; entry points (Step 3)
            // depend on the campaign list so they are fetched afterwards.
            Log.d(TAG, "initialize: Steps 2+4 — loading campaigns + user state in parallel...")
            // Both requests run as children of one coroutineScope, so if either throws the other
            // is cancelled and the exception reaches the outer catch, which reports onInitFailure;
            // nothing from Steps 2 or 4 is applied in that case, and initialized stays false.
            val (campaignResponse, initialUserState) = coroutineScope {
                val campaignDeferred = async { networkManager.loadCampaigns() }
                val userStateDeferred = async { networkManager.fetchUserState() }
                campaignDeferred.await() to userStateDeferred.await()
            }

            // ── Apply Step 4 results ──────────────────────────────────────────
            cachedUserStates = initialUserState.states
            Log.d(TAG, "initialize: Step 4 done — ${cachedUserStates.size} user states fetched")

            // ── Apply Step 2 results ──────────────────────────────────────────
            // Full refresh: clear campaign caches first, then store the new response
            cachedCampaigns = emptyList<Campaign>()
            cachedLoyaltyUrls = emptyList<LoyaltyUrl>()
            stateStore.saveCachedCampaigns("")
            val walletUrl = campaignResponse.defaultUrl
            if (walletUrl != null) {
                stateStore.saveWalletUrl(walletUrl)
            }

            val campaignJson = gson.toJson(campaignResponse)
            stateStore.saveCachedCampaigns(campaignJson)
            // Records the campaign sync time under the same key strings that FreshnessManager
            // reads.
            stateStore.setLastSyncTime("campaigns", System.currentTimeMillis())

            // Cache campaigns so event-triggered EPs can look up campaign URLs
            cachedCampaigns = campaignResponse.campaigns
            cachedLoyaltyUrls = campaignResponse.loyaltyUrls
            Log.d(TAG, "initialize: Step 2 done — ${cachedCampaigns.size} campaigns loaded, ${cachedLoyaltyUrls.size} loyalty URLs")
            cachedCampaigns.forEach { c -> Log.d(TAG, "  Campaign: id=${c.campaignId} url=${c.url}") }

            // ── Step 3: Fetch entry points for ALL advertised campaign IDs ─────
            Log.d(TAG, "initialize: Step 3 — fetching entry points...")
            // Campaign IDs are joined with commas, e.g. campaigns "a", "b" give "a,b"; a campaign
            // with a null ID still adds an empty slot, so "a", null gives "a,". Only an empty
            // campaign list turns into null via ifEmpty.
            val campaignIdsParam = campaignResponse.campaigns
                .joinToString(",") { it.campaignId ?: "" }
                .ifEmpty { null }

            val entryPointsResponse = networkManager.fetchEntryPoints(
                writeKey = config.writeKey,
                campaignIds = campaignIdsParam
            )

            // Fetch succeeded — reset state and persist new entry points to disk
            cachedEntryPoints = emptyList()
            stateStore.saveCachedEntryPoints("")

            cachedEntryPoints = entryPointsResponse.data

            val entryPointsJson = gson.toJson(entryPointsResponse)
            stateStore.saveCachedEntryPoints(entryPointsJson)
            stateStore.setLastSyncTime("entrypoints", System.currentTimeMillis())

            Log.d(TAG, "initialize: Step 3 done — ${cachedEntryPoints.size} entry points fetched")

            // ── Mark initialized for this process lifecycle ───────────────────
            initialized = true
            Log.d(TAG, "initialize: SUCCESS — ${cachedEntryPoints.size} EPs, ${cachedUserStates.size} states")
            // onInitSuccess fires before onEntryPointsLoaded, so listeners see success first and
            // then the list.
            callback?.onInitSuccess()
            callback?.onEntryPointsLoaded(cachedEntryPoints)

        } catch (e: Exception) {
            Log.e(TAG, "initialize FAILED: ${e.javaClass.simpleName}: ${e.message}", e)
            callback?.onInitFailure(
                GamificationError(
                    code = -1,
                    message = e.message ?: "Gamification initialization failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Re-evaluates screen-only entry points for the current screen WITHOUT re-fetching from remote.
     *
     * @param currentScreen The current screen ID from the host app
     * @return List of matching entry point data. Empty if none match.
     */
    fun getFilteredEntryPoints(currentScreen: String?): List<EntryPointData> {
        if (isGamificationSuppressed) return emptyList()
        if (cachedEntryPoints.isEmpty()) Log.w(TAG, "getFilteredEntryPoints: cachedEntryPoints is EMPTY (initialized=$initialized)")
        if (cachedCampaigns.isEmpty()) {
            Log.w(TAG, "getFilteredEntryPoints: NO CACHED CAMPAIGNS — campaign URLs will be null")
        } else {
            Log.d(TAG, "getFilteredEntryPoints: ${cachedCampaigns.size} campaigns cached")
            cachedCampaigns.forEach { c -> Log.d(TAG, "  Campaign: id=${c.campaignId} url=${c.url?.take(80)}") }
        }

        // Filter to screen-only entry points BEFORE evaluate()
        val screenOnlyEp = ruleEngine.eventMatcher.filterScreenOnly(cachedEntryPoints)
        // Works only on the in-memory caches and makes no network call, so it can return results
        // from the disk cache before initialize completes.
        return ruleEngine.evaluate(screenOnlyEp, cachedUserStates, cachedCampaigns, currentScreen)
    }

    /**
     * Evaluates entry points against a specific analytics event name.
     *
     * @param eventName The analytics event name to dispatch
     * @param currentScreen The current screen ID from the host app
     * @return List of matching entry point data. Empty if none match.
     */
    fun evaluateForEvent(eventName: String, currentScreen: String?): List<EntryPointData> {
        if (isGamificationSuppressed) return emptyList()
        // Passes the full cached entry point list, so filtering by event happens inside the rule
        // engine.
        return ruleEngine.evaluateForEvent(cachedEntryPoints, cachedUserStates, cachedCampaigns, eventName, currentScreen)
    }

    /**
     * Records that an entry point has been shown.
     *
     * Delegates to [GamificationRuleEngine.onEntryPointShown].
     *
     * @param entryPointId The unique entry point ID being rendered.
     * @param containerType The container type the entry point was shown in.
     */
    fun onEntryPointShown(entryPointId: String, containerType: String) {
        ruleEngine.onEntryPointShown(entryPointId, containerType)
    }

    /**
     * Marks a screen-based popup as shown for the given screen.
     *
     * Delegates to [GamificationRuleEngine.onPopupShown].
     *
     * @param screenName The screen where the popup was shown
     */
    fun onPopupShown(screenName: String) {
        ruleEngine.onPopupShown(screenName)
    }

    /**
     * Resets popup deduplication state.
     *
     * Called after resync completes.
     */
    fun resetPopupDedup() {
        ruleEngine.resetPopupDedup()
    }

    /**
     * Handles an entry point click event.
     *
     * Sends a user state update with `entryPointClicked = true` to the backend.
     *
     * @param entryPointId The clicked entry point ID
     * @param campaignId The campaign ID associated with this EP
     */
    suspend fun onEntryPointClicked(entryPointId: String, campaignId: String) {
        // Any failure, including a missing userId or a network error, is swallowed, and the click
        // is not recorded locally.
        try {
            val userId = stateStore.getUserId()

            // Inform backend that this EP has been clicked by the customer
            val updateRequest = UserStateUpdateRequest(
                entrypointId = entryPointId,
                campaignId = campaignId,
                userId = userId,
                entryPointClicked = true
            )
            Log.d(TAG, "onEntryPointClicked: POST /entrypoints/v1/user/state body={entrypointId=$entryPointId, campaignId=$campaignId, userId=$userId, entryPointClicked=true}")
            networkManager.updateUserState(updateRequest)
        } catch (e: Exception) {
            // Non-fatal: server state update failure is ignored
        }
    }

    /**
     * Records that a user dismissed an entry point.
     * Writes the dismissal to the state store and notifies the backend via a
     * POST /entrypoints/v1/user/state call.
     */
    suspend fun onEntryPointDismissed(entryPointId: String, campaignId: String) {
        // Write dismissal to disk
        stateStore.setDismissed(entryPointId)

        // Inform backend
        try {
            val userId = stateStore.getUserId()
            val updateRequest = UserStateUpdateRequest(
                entrypointId = entryPointId,
                campaignId = campaignId,
                userId = userId,
                entryPointClicked = false,
                entryPointCompleteStateViewed = true
            )
            Log.d(TAG, "onEntryPointDismissed: POST /entrypoints/v1/user/state body={entrypointId=$entryPointId, campaignId=$campaignId, userId=$userId, entryPointCompleteStateViewed=true}")
            networkManager.updateUserState(updateRequest)
        } catch (e: Exception) {
            // Non-fatal: local dismissal is the safety net
        }
    }

    /**
     * Triggers a resync of gamification data from the API.
     *
     * When [force] is false, [FreshnessManager.shouldResync] decides whether the cached
     * data is stale. When [force] is true, resyncs unconditionally.
     *
     * After a successful resync:
     * - Popup deduplication is reset
     * - Campaign caches are cleared before re-loading
     * - Entry point caches are cleared before re-fetching
     *
     * @param force When true, force a resync regardless of TTL
     * @return true if a resync was performed and content changed
     */
    suspend fun resync(force: Boolean = false): Boolean {
        Log.d(TAG, "resync(force=$force) called")
        // Without a token the user hasn't been registered yet — bail out early.
        val currentToken = stateStore.getToken()
        // Without a stored token resync does nothing and returns false, even when force is true.
        if (currentToken.isNullOrBlank()) {
            Log.w(TAG, "resync SKIP: no token available (not initialized?)")
            return false
        }

        // Freshness is keyed on "entrypoints" only; the "campaigns" sync time written below is not
        // consulted here.
        val shouldResync = freshnessManager.shouldResync("entrypoints", force)
        if (!shouldResync) {
            Log.d(TAG, "resync SKIP: TTL not expired and force=$force")
            return false
        }

        Log.d(TAG, "resync: fetching fresh data from server...")
        return try {
            // Unlike initialize, the user-state request is started first and awaited last, so it
            // overlaps both the campaign and entry point requests; a failure in any of them
            // cancels the scope and resync returns false.
            coroutineScope {
                // fetchUserState does not depend on campaigns, so it runs in parallel
                val userStateDeferred = async {
                    networkManager.fetchUserState()
                }
                Log.d(TAG, "resync: loading campaigns + user state in parallel...")
                val campaignResponse = networkManager.loadCampaigns()

                // Check if campaign data has changed before applying
                val newCampaignsJson = gson.toJson(campaignResponse)
                val oldCampaignsJson = stateStore.getCachedCampaigns()
                // Campaign changes are measured against the JSON persisted on disk before it is
                // overwritten below, so this comparison must stay ahead of saveCachedCampaigns.
                val campaignsContentChanged = freshnessManager.hasContentChanged(oldCampaignsJson, newCampaignsJson)

                Log.d(TAG, "resync: campaigns fetched (${campaignResponse.campaigns.size} campaigns, ${campaignResponse.loyaltyUrls.size} loyalty URLs, changed=$campaignsContentChanged)")

                // Full refresh: clear campaign caches first, then store the new response
                cachedCampaigns = emptyList<Campaign>()
                cachedLoyaltyUrls = emptyList<LoyaltyUrl>()
                stateStore.saveCachedCampaigns("")
                campaignResponse.defaultUrl?.let { stateStore.saveWalletUrl(it) }

                stateStore.saveCachedCampaigns(newCampaignsJson)
                stateStore.setLastSyncTime("campaigns", System.currentTimeMillis())
                cachedCampaigns = campaignResponse.campaigns
                cachedLoyaltyUrls = campaignResponse.loyaltyUrls

                val campaignIdsParam = campaignResponse.campaigns
                    .joinToString(",") { it.campaignId ?: "" }
                    .ifEmpty { null }

                Log.d(TAG, "resync: fetching entry points...")
                val entryPointsResponse = networkManager.fetchEntryPoints(
                    writeKey = config.writeKey,
                    campaignIds = campaignIdsParam
                )
                val newEntryPointsJson = gson.toJson(entryPointsResponse)
                val oldEntryPointsJson = stateStore.getCachedEntryPoints()
                // Read the previous entry point JSON before the cache is cleared and rewritten a
                // few lines down; moving this read later would always compare against the new
                // data.
                val entryPointsContentChanged = freshnessManager.hasContentChanged(oldEntryPointsJson, newEntryPointsJson)

                Log.d(TAG, "resync: entry points fetched (${entryPointsResponse.data.size} EPs, changed=$entryPointsContentChanged)")

                // Full refresh: clear entry point caches first, then store the new response
                cachedEntryPoints = emptyList<EntryPointData>()
                stateStore.saveCachedEntryPoints("")

                cachedEntryPoints = entryPointsResponse.data
                stateStore.saveCachedEntryPoints(newEntryPointsJson)
                stateStore.setLastSyncTime("entrypoints", System.currentTimeMillis())

                // Only an entry point change triggers onEntryPointsLoaded; a campaign-only change
                // skips the callback but still makes resync return true.
                val contentChanged = entryPointsContentChanged
                if (contentChanged) {
                    callback?.onEntryPointsLoaded(cachedEntryPoints)
                    Log.d(TAG, "resync: content changed → callback notified")
                } else {
                    Log.d(TAG, "resync: content unchanged → no callback (no re-render needed)")
                }

                // Deferred already running since before loadCampaigns()
                Log.d(TAG, "resync: awaiting user state...")
                // A failure here comes after the campaign and entry point caches are already
                // replaced and may already have been reported, so a false return does not mean
                // nothing was applied.
                val userStateResponse = userStateDeferred.await()
                cachedUserStates = userStateResponse.states

                // Reset popup deduplication after resync
                resetPopupDedup()

                Log.d(TAG, "resync: complete — ${cachedEntryPoints.size} EPs, ${cachedUserStates.size} user states (popup dedup reset)")
                // True when either the entry point or the campaign JSON differed from what was
                // stored before this resync.
                contentChanged || campaignsContentChanged
            }
        } catch (e: Exception) {
            Log.e(TAG, "resync FAILED: ${e.javaClass.simpleName}: ${e.message}", e)
            false
        }
    }

    /**
     * Clears all internal state when the user signs out.
     *
     * Clears cached entry points, campaigns, user states, and auth token.
     * The flow manager is ready for a fresh [initialize] call.
     */
    fun onSignOut() {
        Log.d(TAG, "onSignOut: clearing all gamification state")

        // Clear the in-process lifecycle flag so the next initialize() runs again.
        initialized = false

        // The token is cleared before clearAll, and in-memory caches are emptied as well so
        // getters stop returning the previous user's data.
        stateStore.clearToken()
        stateStore.clearAll()
        cachedEntryPoints = emptyList()
        cachedUserStates = emptyList()
        cachedCampaigns = emptyList()
        cachedLoyaltyUrls = emptyList()

        // Reset refresh token state so it doesn't carry across sign-out boundaries.
        networkManager.resetRefreshState()

        // Reset rule engine state so it doesn't leak into the next session.
        ruleEngine.onSignOut()

        // Notify the sign-out listener after state has been cleared.
        onSignOutListener?.invoke()
        Log.d(TAG, "onSignOut: complete — initialized=$initialized cachedEPs=${cachedEntryPoints.size}")
    }

    /**
     * Sends an analytics event to the server.
     *
     * Delegates directly to the network manager.
     *
     * @param event The analytics event to send
     */
    suspend fun sendAnalyticsEvent(event: AnalyticsEvent) {
        networkManager.sendAnalyticsEvent(event)
    }

    /**
     * Notifies the event trigger listener with the given event name.
     */
    fun notifyEventTrigger(eventName: String) {
        eventTriggerListener?.invoke(eventName)
    }

    /** Current cached entry point data. */
    val entryPoints: List<EntryPointData>
        get() = cachedEntryPoints

    /** The current wallet URL from persisted state. */
    val walletUrl: String?
        get() = stateStore.getWalletUrl()

    /** Returns the stored userId, or null. */
    fun getStoredUserId(): String? = stateStore.getUserId()

    /**
     * Retrieves campaign metadata by campaign ID.
     * Returns null if the campaign is not in the current cache.
     */
    fun getCampaign(campaignId: String): Campaign? =
        cachedCampaigns.firstOrNull { it.campaignId == campaignId }

    /**
     * Returns the campaign URL for a given campaign ID, or null.
     */
    fun getCampaignUrl(campaignId: String): String? =
        cachedCampaigns.firstOrNull { it.campaignId == campaignId }?.url

    /**
     * Returns the campaign type for a given campaign ID, or null.
     */
    fun getCampaignType(campaignId: String): String? =
        cachedCampaigns.firstOrNull { it.campaignId == campaignId }?.type

    /**
     * Returns the banner configuration for a given campaign ID, or null if the campaign is not
     * cached or has no banner ([Campaign.banner]).
     */
    fun getCampaignBanner(campaignId: String): CampaignBanner? =
        cachedCampaigns.firstOrNull { it.campaignId == campaignId }?.banner

    /**
     * Stores the CAP token in the state store.
     */
    fun setCapToken(token: String) {
        stateStore.saveCapToken(token)
    }

    /**
     * Returns the current CAP token from persisted storage, or null if not yet set.
     */
    fun getCapToken(): String? = stateStore.getCapToken()

    /**
     * Returns true if a non-blank token is stored.
     */
    fun isLoggedIn(): Boolean {
        val token = stateStore.getToken()
        return !token.isNullOrBlank()
    }

    /**
     * Performs a token refresh: re-registers the stored user to obtain a
     * fresh JWT, saves it, and returns true on success.
     *
     * Returns false (without throwing) if there is no stored userId, if the
     * register response contains no token, or if the request fails.
     */
    suspend fun performTokenRefresh(): Boolean {
        return try {
            val userId = stateStore.getUserId()
            if (userId.isNullOrBlank()) {
                Log.w(TAG, "performTokenRefresh: no stored userId — cannot re-register")
                return false
            }

            Log.d(TAG, "performTokenRefresh: re-registering userId=$userId")
            val registerRequest = RegisterRequest(
                userId = userId,
                anonymousId = null,
                deviceType = deviceInfo.getDeviceType(),
                deviceId = deviceInfo.getDeviceId(),
                deviceName = deviceInfo.getDeviceName(),
                appVersion = deviceInfo.getAppVersion(),
                fetchLatest = config.writeKey
            )

            val response = networkManager.register(registerRequest)
            val freshToken = response.data?.token
            // A blank token is treated as failure and the stored token is left untouched.
            if (freshToken.isNullOrBlank()) {
                Log.w(TAG, "performTokenRefresh: register returned null/blank token")
                return false
            }

            stateStore.saveToken(freshToken)
            Log.d(TAG, "performTokenRefresh: new token saved successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "performTokenRefresh FAILED: ${e.javaClass.simpleName}: ${e.message}", e)
            false
        }
    }

    /**
     * Re-initializes gamification state if no token is stored.
     *
     * If [isLoggedIn] reports a stored token, this method is a no-op.
     * Otherwise gamification is re-initialized from scratch via [initialize].
     *
     * @param userId Non-empty user identifier
     * @param anonymousId Optional anonymous ID passed through to [initialize] (nullable)
     */
    suspend fun initializeIfNeeded(userId: String?, anonymousId: String?) {
        // This depends only on a stored token, not on whether the caches are filled, so after a
        // failed init that did save a token this is a no-op.
        if (isLoggedIn()) {
            Log.d(TAG, "initializeIfNeeded: already logged in — no-op")
            return
        }

        Log.d(TAG, "initializeIfNeeded: no valid token — re-initializing")
        // The in-process flag is cleared so that initialize does not return early while a token is
        // missing.
        initialized = false
        initialize(userId, anonymousId)
    }

    /**
     * Returns the loyalty URLs from the most recently loaded campaigns response.
     */
    fun getLoyaltyUrls(): List<LoyaltyUrl> = cachedLoyaltyUrls

    /**
     * Returns the API base URL as configured in [GamificationConfig].
     */
    fun getApiBaseUrl(): String = config.baseUrl

}

/**
 * Selector that maps each campaign to its ID.
 */
private val initializeCampaignIds: (Campaign) -> CharSequence = { it.campaignId }

/**
 * Same selector as above, kept as a separate value.
 */
private val resyncCampaignIds: (Campaign) -> CharSequence = { it.campaignId }

// Loads campaigns and user state in parallel.
private suspend fun GamificationFlowManager.loadInitialState(): Pair<CampaignResponse, UserStateResponse> =
    coroutineScope {
        // Both requests start before either is awaited, so they run concurrently.
        val campaignsDeferred = async { networkManager.loadCampaigns() }
        val userStateDeferred = async { networkManager.fetchUserState() }
        // If either request throws, coroutineScope cancels the other and rethrows.
        campaignsDeferred.await() to userStateDeferred.await()
    }

/**
 * Refetches only user state; campaigns are not reloaded.
 */
private suspend fun GamificationFlowManager.fetchUserStateForResync(): UserStateResponse {
    return networkManager.fetchUserState()
}
