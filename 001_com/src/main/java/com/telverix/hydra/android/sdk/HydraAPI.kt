package com.telverix.hydra.android.sdk

import android.app.Application
import android.content.Context

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import com.telverix.hydra.android.sdk.gamification.GamificationDeviceInfoImpl
import com.telverix.hydra.android.sdk.gamification.GamificationNetworkManagerImpl
import com.telverix.hydra.android.sdk.gamification.GamificationStateStoreImpl
import com.telverix.hydra.android.sdk.gamification.network.GamificationHttpClient
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.LogType
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.android.sdk.utils.Validations
import com.telverix.hydra.android.sdk.validators.ManifestValidator
import com.telverix.hydra.gamification.GamificationCallback
import com.telverix.hydra.gamification.GamificationConfig
import com.telverix.hydra.gamification.GamificationFlowManager
import com.telverix.hydra.gamification.GamificationRegion
import com.telverix.hydra.gamification.ThemeMode

import kotlinx.coroutines.launch

/**
 * One SDK instance per account. Instances are kept in the companion's map under config.accountId,
 * and all callbacks are stored statically, so every instance shares them.
 */
class HydraAPI private constructor(context: Context, config: HydraConfig) {

    // Context used for shared prefs, lifecycle registration and manifest validation
    private var context: Context

    @VisibleForTesting
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    internal lateinit var coreState: HydraCoreState


    init {
        this.context =context
        // SharedPrefsHelper is initialised before the core state is built, so anything the factory
        // reads from prefs already has a context.
        SharedPrefsHelper.init(this.context)
        defaultConfig = config
        // Log levels come from the config before core state is created, so they already apply to
        // anything that logs while the factory runs.
        debugLevel = defaultConfig!!.debugLevel
        remoteDebugLevel=defaultConfig!!.remoteDebugLevel
        setCoreState(config)
        // Only the default instance runs manifest validation, so extra accounts do not repeat the
        // same check.
        if (config.isDefaultInstance) {
            manifestValidationAsync()
        }
    }

    /**
     * Register lifecycle observers and start the analytics flow coroutine.
     * Must be called once after the instance is created and stored in [instances].
     */
    internal fun startLifecycleAndFlow() {
        // This needs the context to be an Application. Any other Context makes the cast inside
        // setFcmRegistration throw ClassCastException.
        setFcmRegistration()

        // Apply auto screen view setting from config (defaults to true when no config is set)
        LifecycleManager.autoScreenViewEnabled = coreState.config?.autoScreenViewEnabled ?: true

        // Wire gamification callback and register UserState listener
        coreState.gamificationFlowManager?.let { mgr ->
            mgr.callback = gamificationCallback
        }
        // This listener is stored in the companion, so it replaces any listener set by another
        // instance or by an earlier lazy init. Only the last one wired receives state changes.
        coreState.gamificationFlowManager?.let { gamManager ->
            gamificationStateListener = { newState ->
                if (newState == UserState.MERGED || newState == UserState.LEGACY_REGISTERED) {
                    // The CUID is read when the state changes, not when the listener is set, so a
                    // user resolved later is still picked up.
                    val cuid = coreState.analyticManager?.getCuid()
                    if (cuid != null) {
                        coreState.ioScope.launch {
                            initializeGamification(gamManager, cuid)
                        }
                    } else {
                        Logger.w("HydraAPI", "Gamification init skipped: CUID not available for state $newState")
                    }
                }
            }
        }

        // Run the flow in a coroutine so the caller is not blocked
        coreState.ioScope.launch {
            // A failure in initializeFlow is logged and not rethrown. The relaunch gamification
            // check below still runs in that case.
            try {
                coreState.analyticManager?.initializeFlow()
            } catch (e: Exception) {
                Logger.e("HydraAPI", "Post-initialize flow failed", e)
            }

            // For MERGED/LEGACY_REGISTERED users on app relaunch, initialize gamification
            // after initializeFlow() has completed.
            coreState.gamificationFlowManager?.let { gamManager ->
                val state = coreState.userStateManager?.getCurrentState()
                // This check runs only after initializeFlow() has returned or failed, because it
                // needs the persisted user state that the flow restores on relaunch.
                if (state == UserState.MERGED || state == UserState.LEGACY_REGISTERED) {
                    val cuid = coreState.analyticManager?.getCuid()
                    if (cuid != null) {
                        // This runs in the same coroutine as the flow, so it executes in sequence
                        // after it rather than in parallel.
                        lateInitializeGamification(state, gamManager, cuid)
                    }
                }
            }
        }
    }

    private fun setCoreState(config: HydraConfig) {
        coreState = HydraFactory.getCoreState(context, config)
    }


    @VisibleForTesting
    fun setFcmRegistration() {
        // The context is cast to Application because lifecycle observers are registered on the
        // application. Passing an Activity context fails here.
        coreState.lifecycleManager?.registerObservers(application = context as Application)
    }

    fun manifestValidationAsync() {
        coreState.ioScope.launch {
            // Validation runs on the IO scope so reading the manifest does not block construction.
            ManifestValidator.validate(context, coreState.deviceInfo)
        }
    }

    // User management methods
    fun pushUserSignup(
        cuid: String,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        phone: String? = null,
        customData: Map<String, Any>? = null,
        identifierType: String? = null
    ) {
        // An invalid CUID is logged at verbose level and the call is dropped. Nothing reaches the
        // analytic manager and no gamification is triggered.
        val result = Validations.isValidCUID(cuid)
        if (result.isError) {
            Logger.v(result.message)
            return
        }

        coreState.analyticManager?.pushUserSignup(
            cuid, firstName, lastName, email, phone, customData, identifierType
        )
        // This must come after pushUserSignup, because the user state it checks is the one current
        // after the push.
        triggerGamificationIfNeeded(cuid)
    }

    fun pushUserSignin(
        cuid: String,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        phone: String? = null,
        customData: Map<String, Any>? = null,
        identifierType: String? = null
    ) {
        val result = Validations.isValidCUID(cuid)
        if (result.isError) {
            Logger.v(result.message)
            return
        }

        coreState.analyticManager?.pushUserSignin(
            cuid, firstName, lastName, email, phone, customData, identifierType
        )
        // As with signup, the gamification check reads the state after the signin has been handed
        // to the analytic manager.
        triggerGamificationIfNeeded(cuid)
    }

    /**
     * Update user profile, preferences, and/or subscriptions using a single user object.
     *
     * @param cuid Customer Unique Identifier (required)
     * @param firstName User's first name
     * @param lastName User's last name
     * @param email User's email address
     * @param phone User's phone number
     * @param customData Custom user properties
     * @param subscriptions List of subscription topics
     * @param updateType PROFILE (default) or PREFERENCES
     */
    fun pushUserUpdate(
        cuid: String,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        phone: String? = null,
        customData: Map<String, Any>? = null,
        subscriptions: List<Any>? = null,
        updateType: UserUpdateType = UserUpdateType.PROFILE
    ) {
        val result = Validations.isValidCUID(cuid)
        // A visitor without a CUID updates its visitor profile instead.
        if (result.isError && getCurrentUserState() != UserState.VISITOR) {
            Logger.v(result.message)
            return
        }

        // No gamification trigger happens here. Only signup and signin start it from this path.
        coreState.analyticManager?.pushUserUpdate(
            cuid, firstName, lastName, email, phone, customData, subscriptions, updateType
        )
    }

    /**
     * Triggers gamification initialization if user state is LEGACY_REGISTERED or MERGED.
     * Launched in a new coroutine to avoid blocking the caller.
     */
    private fun triggerGamificationIfNeeded(cuid: String) {
        // Without a gamification manager this returns immediately, with no state lookup and no
        // launch.
        val gamManager = coreState.gamificationFlowManager ?: return
        val userState = coreState.userStateManager?.getCurrentState()
        if (userState == UserState.LEGACY_REGISTERED || userState == UserState.MERGED) {
            coreState.ioScope.launch {
                // The CUID passed by the caller is used, not analyticManager.getCuid(), so this works
                // before that property updates.
                triggerGamification(userState, gamManager, cuid)
            }
        }
    }

    /**
     * Signs out the current user.
     *
     * The [cuid] is validated only when the current state is LEGACY_REGISTERED;
     * an invalid CUID in that state aborts the sign out.
     */
    fun pushUserSignOut(cuid: String = "") {
        // Validate CUID only for LEGACY_REGISTERED state
        val currentState = coreState.userStateManager?.getCurrentState()
        // In any other state the default empty CUID is accepted, so callers may sign out without
        // passing one.
        if (currentState == UserState.LEGACY_REGISTERED) {
            val result = Validations.isValidCUID(cuid)
            if (result.isError) {
                Logger.v(result.message)
                return
            }
        }

        // A null analytic manager turns sign out into a silent no-op.
        coreState.analyticManager?.pushUserSignOut(cuid)
    }

    /**
     * Returns the current user state.
     * @return Current UserState, or null if userStateManager is not initialized
     */
    fun getCurrentUserState(): UserState? = coreState.userStateManager?.getCurrentState()

    /**
     * Returns the visitor ID of the current visitor session.
     *
     * @return Anonymous ID, or null if no visitor session is available
     */
    fun getAnonymousId(): String? {
        return coreState.analyticManager?.getVisitorSession()?.visitorId
    }


    /**
     * Push an event for analytics and tracking
     *
     * @param eventName Name of the event to track
     * @param attributes Optional custom attributes for the event
     */
    fun pushEvent(eventName: String, attributes: Map<String, Any>? = null) {
        // Validate event name
        val result = Validations.isValidEventName(eventName)
        if (result.isError) {
            Logger.v(result.message)
            return
        }
        // The gamification notification is sent even when analyticManager is null, because it only
        // depends on the flow manager.
        coreState.analyticManager?.pushEvent(eventName, attributes)
        // Notify gamification of the event trigger
        coreState.gamificationFlowManager?.notifyEventTrigger(eventName)
    }

    /**
     * Push a DLR (Delivery, Click, Read) event.
     */
    fun pushDLREvent(eventName: String, attributes: Map<String, Any>? = null) {
        val result = Validations.isValidEventName(eventName)
        if (result.isError) {
            Logger.v(result.message)
            return
        }
        // DLR events are not forwarded to gamification, unlike pushEvent.
        coreState.analyticManager?.pushDLREvent(eventName, attributes)
    }

    /**
     * Track screen
     *
     * @param screenName Human-readable screen name (required)
     * @param screenClass App-internal class/module identifier (optional)
     * @param url Deep link URI (optional)
     * @param attributes Optional custom screen attributes
     */
    fun pushScreenView(
        screenName: String,
        screenClass: String? = null,
        url: String? = null,
        attributes: Map<String, Any>? = null) {
        // Validate screen_name is not empty
        if (screenName.isBlank()) {
            // Blank names, including whitespace only, are rejected. The optional fields are passed
            // through unchecked.
            Logger.v("screen_view: screenName should not be empty")
            return
        }

        coreState.analyticManager?.pushScreenView(screenName, screenClass, url, attributes)
    }


    /**
     * This is used to pass user preferences updates
     */
    fun passUserPreferences(cuid: String? = null, userPreferences: UserPreferences) {
        // Save preferences locally
        userPreferences.savePreferences()

        // Push preferences to server via pushUserUpdate
        cuid?.let {
            // Only updateType is sent, with every profile field left null. Preferences are always
            // saved locally first, even when cuid is null.
            pushUserUpdate(it, updateType = UserUpdateType.PREFERENCES)
        }
    }

    /**
     * Sets the user's country (optional)
     * Can be called at any time
     *
     * @param country Country value (no validation)
     */
    fun setCountry(country: String?) {
        // This changes the shared config object in place, so values read later from
        // coreState.config see it at once.
        coreState.config?.country = country
    }


    /**
     * Sets the user's city name directly (optional)
     * Can be called at any time
     *
     * @param city City name (no validation)
     */
    fun setCity(city: String?) {
        coreState.config?.city = city
    }

    /**
     * Sets the country code (optional)
     * Can be called at any time
     *
     * @param countryCode Country code (no validation)
     */
    fun setCountryCode(countryCode: String?) {
        coreState.config?.countryCode = countryCode
    }

    /**
     * Updates in-app configuration at runtime without re-initializing the SDK.
     *
     * @param inAppConfig New [InAppConfig] to apply.
     */
    fun updateInAppConfig(inAppConfig: InAppConfig) {
        // If there is no config yet, the in-app update is dropped silently.
        coreState.config?.let { cfg ->
            cfg.inAppConfig = inAppConfig
            // defaultConfig now points at this instance's config object, replacing whatever config
            // was last passed to initialize().
            defaultConfig = cfg  // keep static property in sync
        }
    }

    // ── Gamification API ──────────────────────────────────────────────────────

    /**
     * Programmatically sets the token used for gamification.
     *
     * @param token Bearer token
     */
    fun setCapToken(token: String) {
        // This is ignored when gamification has not been created yet. A token set before lazy init
        // is not kept.
        coreState.gamificationFlowManager?.setCapToken(token)
    }

    /**
     * Returns the gamification token, or null if it is not set
     * or gamification is not configured.
     */
    fun getCapToken(): String? = coreState.gamificationFlowManager?.getCapToken()

    /**
     * Access the [GamificationFlowManager] directly for task progress reporting,
     * XP retrieval, and other gamification operations.
     *
     * @return The gamification flow manager, or null if gamification is not configured
     */
    fun getGamificationManager(): GamificationFlowManager? = coreState.gamificationFlowManager

    /**
     * Suppresses all gamification UI (button + sheet).
     */
    fun setGamificationSuppressed(suppressed: Boolean) {
        // This is a no-op until a gamification manager exists.
        coreState.gamificationFlowManager?.isGamificationSuppressed = suppressed
    }

    /**
     * Returns whether gamification UI is suppressed.
     */
    fun isGamificationSuppressed(): Boolean =
        coreState.gamificationFlowManager?.isGamificationSuppressed ?: false

    /**
     * Sets the gamification theme mode.
     * Syncs with [com.telverix.hydra.gamification.GamificationFlowManager.themeMode].
     *
     * @param themeMode [ThemeMode.LIGHT], [ThemeMode.DARK], [ThemeMode.SYSTEM], or default [ThemeMode.NONE]
     */
    fun setThemeMode(themeMode: ThemeMode) {
        // The config is written as well, so the theme is still on record if the manager is created
        // later.
        coreState.config?.themeMode = themeMode
        // getThemeMode reads from the manager, so with no manager it returns NONE even after this
        // call.
        coreState.gamificationFlowManager?.themeMode = themeMode
    }

    /**
     * Returns the current gamification theme mode.
     */
    fun getThemeMode(): ThemeMode =
        coreState.gamificationFlowManager?.themeMode ?: ThemeMode.NONE

    // Applies an updated config to this instance (used by updateRemoteConfig)
    internal fun updateConfigInternal(config: HydraConfig) {
        // The static log levels and defaultConfig follow the most recently updated instance.
        defaultConfig = config
        debugLevel = config.debugLevel
        remoteDebugLevel = config.remoteDebugLevel

        // Propagate updated config to core state
        coreState.updateConfig(config)

        // This is logged after propagation, so the account shown is the one core state now holds.
        Logger.d("Config updated for account: ${config.accountId}")
    }

    /**
     * Lazily initializes gamification once the write key and a base URL or region are known.
     * If gamification already exists but is not logged in for a resolved user, it is re-initialized.
     */
    private fun ensureGamificationInitialized(
        gamificationWriteKey: String,
        gamificationRegion: GamificationRegion?,
        gamificationBaseUrl: String? = null
    ) {
        // Case 1: Gamification already exists but has no token.
        // Re-initialize once the user is resolved (MERGED/LEGACY_REGISTERED).
        val existingMgr = coreState.gamificationFlowManager
        // An existing manager is never rebuilt here. Passing a new write key, region or URL has no
        // effect once it exists.
        if (existingMgr != null) {
            val state = coreState.userStateManager?.getCurrentState()
            // Re-initialization happens only for a resolved user whose manager is not logged in.
            // Other states return without change.
            if ((state == UserState.MERGED || state == UserState.LEGACY_REGISTERED) &&
                !existingMgr.isLoggedIn()
            ) {
                val cuid = coreState.analyticManager?.getCuid()
                if (cuid != null) {
                    Logger.d("HydraAPI", "Self-heal: gamification exists but no token — re-initializing")
                    coreState.ioScope.launch {
                        initializeExistingGamificationManager(existingMgr, cuid)
                    }
                }
            }
            // Case 1 always returns here, whether or not re-initialization was launched.
            return
        }

        // Case 2: Gamification not yet initialized — create with writeKey
        // Priority 1: gamificationBaseUrl
        // Priority 2: gamificationRegion enum URLs
        Logger.d("HydraAPI", "Lazily initializing gamification (writeKey arrived after SDK start)")

        val deviceInfo = coreState.deviceInfo
        // GamificationDeviceInfoImpl wraps the core device info, so lazy init cannot go ahead
        // without it.
        if (deviceInfo == null) {
            Logger.w("HydraAPI", "Cannot lazy-init gamification — deviceInfo not available")
            return
        }

        // These are declared as vals and assigned in exactly one branch. The else branch returns,
        // so all three are always set afterwards.
        val apiBaseUrl: String
        val eventsBaseUrl: String
        val streamBaseUrl: String

        // An empty base URL counts as absent and falls through to the region. For example, passing
        // "" together with a region uses the region's URLs.
        if (!gamificationBaseUrl.isNullOrEmpty()) {
            // Base URL override is used for all three endpoints
            Logger.d("HydraAPI", "Using gamification base URL override: $gamificationBaseUrl")
            // A single override serves the API, events and stream endpoints alike.
            apiBaseUrl    = gamificationBaseUrl
            eventsBaseUrl = gamificationBaseUrl
            streamBaseUrl = gamificationBaseUrl
        } else if (gamificationRegion != null) {
            // Region enum URLs
            apiBaseUrl    = gamificationRegion.apiBaseUrl
            eventsBaseUrl = gamificationRegion.eventsBaseUrl
            streamBaseUrl = gamificationRegion.streamBaseUrl
        } else {
            Logger.w("HydraAPI", "Cannot lazy-init gamification — neither baseUrl nor region provided")
            return
        }

        val gamificationConfig = GamificationConfig(
            writeKey      = gamificationWriteKey,
            baseUrl       = apiBaseUrl,
            eventsBaseUrl = eventsBaseUrl,
            streamBaseUrl = streamBaseUrl
        )

        // The network manager and flow manager share one state store instance, so state written by
        // one is visible to the other.
        val stateStore = GamificationStateStoreImpl()
        val networkManager = GamificationNetworkManagerImpl(
            GamificationHttpClient(),
            gamificationConfig,
            stateStore
        )
        // This lambda captures gamManager, which exists only after this construction. That is why
        // it is assigned to the network manager afterwards, not passed to the constructor.
        val gamManager = GamificationFlowManager(
            networkManager   = networkManager,
            stateStore       = stateStore,
            deviceInfo       = GamificationDeviceInfoImpl(deviceInfo),
            config           = gamificationConfig
        )

        // Token refresh hook for the network manager
        networkManager.tokenRefresher = { refreshGamificationToken(gamManager) }
        // Theme and backend events as on the eager path (HydraFactory)
        coreState.config?.let { gamManager.themeMode = it.themeMode }
        coreState.analyticManager?.let { gamManager.beReporter = HydraFactory.beReporter(it) }

        // The manager is published before the listener and immediate init, so code reading
        // coreState during those steps already sees it.
        coreState.gamificationFlowManager = gamManager
        // The statically stored callback is applied, so a callback registered before lazy init
        // still receives events.
        gamManager.callback = gamificationCallback

        // Wire state listener so gamification is initialized when the user is resolved
        gamificationStateListener = { newState ->
            if (newState == UserState.MERGED || newState == UserState.LEGACY_REGISTERED) {
                val cuid = coreState.analyticManager?.getCuid()
                if (cuid != null) {
                    coreState.ioScope.launch {
                        initializeGamification(gamManager, cuid)
                    }
                } else {
                    Logger.w("HydraAPI", "Gamification init skipped: CUID not available for state $newState")
                }
            }
        }

        // If CUID is already present, trigger gamification init immediately
        // without waiting for another state event.
        val currentState = coreState.userStateManager?.getCurrentState()
        // This covers users resolved before the write key arrived, who would get no further state
        // event to trigger init.
        if (currentState == UserState.MERGED || currentState == UserState.LEGACY_REGISTERED) {
            val cuid = coreState.analyticManager?.getCuid()
            if (cuid != null) {
                coreState.ioScope.launch {
                    lateInitializeGamification(currentState, gamManager, cuid)
                }
            }
        }
    }

    companion object {
        /**
         * This is reassigned by initialize(), updateInAppConfig, updateConfigInternal and
         * updateRemoteConfig, so it tracks the latest writer, not a fixed instance.
         */
        var defaultConfig: HydraConfig? = null
            private set
        /**
         * These are plain statics shared by all instances. Each init or config update overwrites
         * them.
         */
        var debugLevel: Int =  LogType.OFF.intValue() // Default to OFF
        var remoteDebugLevel: Int =  LogType.OFF.intValue() // Default to OFF

        // Instance storage: accountId -> HydraAPI
        private var instances: HashMap<String, HydraAPI>? = null

        // Callback storage for visitor flow and user state
        @Volatile
        private var visitorSessionReadyCallback: (() -> Unit)? = null
        /**
         * The one-shot callbacks below are read, invoked and then set to null. Each registration
         * fires at most once.
         */
        @Volatile
        private var legacyFlowReadyCallback: (() -> Unit)? = null
        @Volatile
        private var userStateChangedCallback: ((UserState) -> Unit)? = null
        /**
         * This is wired internally by startLifecycleAndFlow or lazy gamification init, not by a
         * setter.
         */
        @Volatile
        private var gamificationStateListener: ((UserState) -> Unit)? = null
        @Volatile
        private var flowInitializedCallback: ((UserState) -> Unit)? = null
        /**
         * The last value set is kept even before a manager exists, and is attached when one is
         * created.
         */
        @Volatile
        private var gamificationCallback: GamificationCallback? = null
        @Volatile
        private var configFetchedCallback: ((Boolean) -> Unit)? = null

        /**
         * Set callback invoked when the visitor session is ready
         * Callback is invoked once and then cleared
         *
         * @param callback Lambda to invoke, or null to clear
         */
        fun setVisitorSessionReadyCallback(callback: (() -> Unit)?) {
            visitorSessionReadyCallback = callback
        }

        /**
         * Internal function called when the visitor session is ready
         */
        internal fun notifyVisitorSessionReady() {
            // The callback is cleared after it runs, so a later notify with no new registration
            // does nothing.
            visitorSessionReadyCallback?.invoke()
            visitorSessionReadyCallback = null // Clear after invocation
        }

        /**
         * Set callback invoked when the legacy flow is ready
         * Callback is invoked once and then cleared
         *
         * @param callback Lambda to invoke, or null to clear
         */
        fun setLegacyFlowReadyCallback(callback: (() -> Unit)?) {
            legacyFlowReadyCallback = callback
        }

        internal fun notifyLegacyFlowReady() {
            legacyFlowReadyCallback?.invoke()
            legacyFlowReadyCallback = null
        }

        /**
         * Set callback invoked when user state changes
         * Callback is invoked with the new state and remains registered
         *
         * @param callback Lambda to invoke with new UserState, or null to clear
         */
        fun setUserStateChangedCallback(callback: ((UserState) -> Unit)?) {
            userStateChangedCallback = callback
        }

        /**
         * Internal function called when user state changes
         * Invokes the registered userStateChangedCallback and gamificationStateListener
         */
        internal fun notifyUserStateChanged(newState: UserState) {
            // The app callback runs before the gamification listener, on whatever thread the
            // notifier calls from.
            userStateChangedCallback?.invoke(newState)
            gamificationStateListener?.invoke(newState)
        }

        /**
         * Set callback invoked when SDK flow has fully initialized
         *
         * Callback is invoked once and then cleared
         *
         * @param callback Lambda to invoke with current UserState, or null to clear
         */
        fun setFlowInitializedCallback(callback: ((UserState) -> Unit)?) {
            flowInitializedCallback = callback
        }

        /**
         * Internal function called when flow has initialized and has a resolved user state
         * Invokes the registered flowInitializedCallback
         */
        internal fun notifyFlowInitialized(resolvedState: UserState) {
            // This is one-shot. A callback registered after the flow has initialized is never
            // invoked by this path.
            flowInitializedCallback?.invoke(resolvedState)
            flowInitializedCallback = null // Clear after invocation
        }

        /**
         * Set gamification callback for receiving gamification events
         *
         * @param callback GamificationCallback implementation, or null to clear
         */
        fun setGamificationCallback(callback: GamificationCallback?) {
            // This is stored first so future managers pick it up.
            gamificationCallback = callback
            // Also update the flow manager if it exists
            instances?.values?.firstOrNull()?.coreState?.gamificationFlowManager?.let { mgr ->
                mgr.callback = callback
            }
        }

        /**
         * Set callback invoked when config is fetched
         */
        fun setConfigFetchedCallback(callback: ((Boolean) -> Unit)?) {
            configFetchedCallback = callback
        }

        /**
         * Internal function called when config fetch completes
         */
        internal fun notifyConfigFetched(isVisitorFlowEnabled: Boolean) {
            // This is one-shot like the other ready callbacks. It is cleared after the first fetch
            // result.
            configFetchedCallback?.invoke(isVisitorFlowEnabled)
            configFetchedCallback = null
        }

        /**
         * Checks if visitor flow is enabled for this account
         *
         * @param context Application context (used to get default instance)
         * @return true if visitor tracking is enabled, false otherwise
         */
        fun isVisitorFlowEnabled(context: Context): Boolean {
            // This can create the default instance as a side effect, because getDefaultInstance
            // goes through initialize(). It returns false when no default config exists or
            // tracking is not enabled.
            return getDefaultInstance(context)?.coreState?.configManager?.isVisitorTrackingEnabled() ?: false
        }

        fun setDebugLevel(level: LogType) {
            // This changes only the stored level. Logger.init is not called, unlike
            // initializeConsoleLogger.
            debugLevel = level.intValue()
        }


        fun getDefaultInstance(context: Context): HydraAPI? {
            // This is null until some config has been set. Otherwise it re-enters initialize(),
            // which returns the stored instance for that accountId or creates one.
            return defaultConfig?.let { instanceWithConfig(context, it) }
        }

        fun initializeConsoleLogger(logLevel: LogType){
            debugLevel = logLevel.intValue()
            // The level is stored before Logger.init, so both hold the same value.
            Logger.init(debugLevel)
        }

        /**
         * Initialize the SDK with config.
         * If an instance already exists for [config.accountId], it is returned as-is.
         * Otherwise a new instance is created and its lifecycle + flow is started.
         *
         * @param context Application context
         * @param config SDK configuration
         * @return HydraAPI instance
         */
        fun initialize(context: Context, config: HydraConfig): HydraAPI {
            // The map is created lazily and again after clearInstances() sets it to null.
            if (instances == null) {
                instances = HashMap()
            }

            // A second call with the same accountId returns the first instance, and the new config
            // is not applied to it.
            var instance = instances!![config.accountId]
            if (instance == null) {
                // The instance is stored before startLifecycleAndFlow so that code run during
                // start can find it in the map.
                instance = HydraAPI(context, config)
                instances!![config.accountId] = instance
                // Start lifecycle detection + flow coroutine
                instance.startLifecycleAndFlow()
            }

            // This is set even when an existing instance is returned, so defaultConfig may differ
            // from that instance's own config.
            defaultConfig = config
            return instance
        }

        // Instance management — delegates to initialize() for backward compatibility
        @Deprecated("Use initialize() instead", ReplaceWith("initialize(context, config)"))
        fun instanceWithConfig(context: Context, config: HydraConfig): HydraAPI {
            // Any call through here may create and start an instance.
            return initialize(context, config)
        }

        /**
         * Update remote config for an SDK instance
         * This updates both HydraAPI.defaultConfig and the instances map
         *
         * @param orgId Organization ID
         * @param accountId Account ID (also the key in instances map)
         * @param baseURL Base URL from server (optional)
         * @param sslPublicKey SSL public key from server (optional)
         * @return true if instance was found and updated, false otherwise
         */
        fun updateRemoteConfig(
            orgId: String,
            accountId: String,
            baseURL: String? = null,
            sslPublicKey: String? = null,
            gamificationWriteKey: String? = null,
            gamificationRegion: GamificationRegion? = null,
            gamificationBaseUrl: String? = null
        ): Boolean {
            // This returns false until initialize() has run at least once.
            if (instances == null || instances!!.isEmpty()) {
                Logger.v("Cannot update remote config: No SDK instances exist")
                return false
            }

            // Find the instance by accountId
            var instance = instances!![accountId]
            // When no instance matches the given accountId, the first instance in map order is
            // updated and then rekeyed under the new accountId.
            if (instance == null) {
                // If not found by accountId, fall back to any instance
                instance = instances!!.values.firstOrNull()
                if (instance == null) {
                    Logger.v("Cannot update remote config: No instance found")
                    return false
                }
            }

            // Get current config from the instance
            val currentConfig = instance.coreState.config
            // Nothing has been changed before this check, so a false result leaves the instance
            // untouched.
            if (currentConfig == null) {
                Logger.v("Cannot update remote config: Current config is null")
                return false
            }

            // Store old accountId for map key update
            val oldAccountId = currentConfig.accountId

            // Update orgId and accountId (from remote config)
            currentConfig.orgId = orgId
            // The config object is changed in place, so the instance already sees the new IDs
            // before updateConfigInternal runs.
            currentConfig.accountId = accountId

            // Update baseURL if provided
            if (baseURL != null) {
                // A null baseURL or sslPublicKey keeps the current value, while orgId and
                // accountId are always overwritten.
                currentConfig.baseURL = baseURL
            }

            // Update sslPublicKey if provided
            if (sslPublicKey != null) {
                currentConfig.sslPublicKey = sslPublicKey
            }

            // Update the instance's config
            instance.updateConfigInternal(currentConfig)

            // If accountId changed, update the map key
            if (oldAccountId != accountId) {
                // The old key is removed before the new one is inserted. If another instance
                // already used the new accountId, it is replaced in the map.
                instances!!.remove(oldAccountId)
                instances!![accountId] = instance
                Logger.d("Instance remapped from accountId: $oldAccountId -> $accountId")
            }

            // Update defaultConfig to maintain consistency
            defaultConfig = currentConfig

            Logger.d("Remote config updated successfully: accountId=$accountId, baseURL=$baseURL")

            // Lazy gamification init once the write key and a base URL or region are known.
            // Priority: gamificationBaseUrl > gamificationRegion (enum)
            if (gamificationWriteKey != null && (gamificationBaseUrl != null || gamificationRegion != null)) {
                // Gamification is attempted only with a write key and at least one endpoint
                // source. An empty base URL with no region passes this check, but
                // ensureGamificationInitialized then rejects it.
                instance.ensureGamificationInitialized(gamificationWriteKey, gamificationRegion, gamificationBaseUrl)
            }

            // The result is true even if gamification init was skipped or refused, because it
            // reports only the config update.
            return true
        }

        /**
         * Gets or creates an HydraAPI instance for the given accountId
         *
         * @param context Application context
         * @param accountId Account ID to get/create instance for
         * @param config HydraConfig to use if creating new instance (required if instance doesn't exist)
         * @return HydraAPI instance or null if config is needed but not provided
         */
        fun getInstance(context: Context, accountId: String, config: HydraConfig? = null): HydraAPI? {
            // Check if instance already exists
            instances?.get(accountId)?.let { return it }

            // If config is provided and instance doesn't exist, initialize it
            if (config != null) {
                return initialize(context, config)
            }

            // Null means no instance exists under this key and no config was given to create one.
            return null
        }

        /**
         * Clears all stored SDK instances
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun clearInstances() {
            // Only the map is dropped. Static callbacks, log levels and defaultConfig stay, so
            // getDefaultInstance can then create a fresh instance.
            instances = null
        }

        /**
         * Gets all registered SDK instances
         * Used for internal SDK operations
         * 
         * @return HashMap of accountId -> HydraAPI, or null if no instances exist
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun getAllInstances(): HashMap<String, HydraAPI>? = instances
    }
}
