/*
 * Builds a fresh HydraCoreState by creating each SDK manager in dependency order and storing it on
 * the state. Later constructors take earlier results, so the database and callbacks come before
 * network, network before auth, and auth before events. The analytics, anonymous-flow and
 * gamification managers are also kept in this object's fields, and every call overwrites them.
 * Gamification is optional: it is wired only when the config has a write key plus either a
 * non-empty base URL or a region.
 */
package com.telverix.hydra.android.sdk

import android.content.Context
import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.callbacks.CallbackManager
import com.telverix.hydra.android.sdk.config.ConfigManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.event.EventManager
import com.telverix.hydra.android.sdk.gamification.GamificationDeviceInfoImpl
import com.telverix.hydra.android.sdk.gamification.GamificationNetworkManagerImpl
import com.telverix.hydra.android.sdk.gamification.GamificationStateStoreImpl
import com.telverix.hydra.android.sdk.gamification.network.GamificationHttpClient
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.managers.AuthManager
import com.telverix.hydra.android.sdk.merge.MergeRetryScheduler
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.state.UserStateManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.AnonymousFlowManager
import com.telverix.hydra.anonymous.interfaces.IAnonymousFlowManager
import com.telverix.hydra.gamification.GamificationConfig
import com.telverix.hydra.gamification.GamificationFlowManager
import com.telverix.hydra.gamification.interfaces.IGamificationBEReporter

internal object HydraFactory {
    /**
     * Readable from outside but assigned only here, and replaced on every getCoreState call.
     */
    var anonymousFlowManager: IAnonymousFlowManager? = null
        private set
    /**
     * Reset to null before the gamification check, so a call whose config lacks gamification
     * clears any manager left from an earlier call.
     */
    private var gamificationFlowManager: GamificationFlowManager? = null
    var analyticsManager: AnalyticsManager? = null
        private set

    fun getCoreState(context: Context, hydraConfig: HydraConfig): HydraCoreState {
        val coreState = HydraCoreState(context)
        // Every component below receives this new HydraConfig built from the caller's argument,
        // not the argument itself.
        val config = HydraConfig(hydraConfig)
        coreState.config = config
        val hydraDB = HydraRoomDB.getDatabase(context, config)
        val databaseManager = DBManager(hydraDB, config)
        coreState.databaseManager = databaseManager
        val deviceInfo = DeviceInfo(context, config)
        coreState.deviceInfo = deviceInfo
        val callbackManager = CallbackManager()
        coreState.callbackManager = callbackManager
        val networkManager =
            NetworkManager(context, config, databaseManager, callbackManager, deviceInfo)
        coreState.networkManager = networkManager
        val authManager = AuthManager(config, databaseManager, networkManager)
        coreState.authManager = authManager
        val eventManager = EventManager(
            context,
            config,
            networkManager,
            databaseManager,
            callbackManager,
            authManager,
            deviceInfo
        )
        coreState.eventManager = eventManager
        // LifecycleManager is an object, so the shared instance is assigned here and nothing is
        // constructed.
        coreState.lifecycleManager = LifecycleManager
        val analyticsManager =
            AnalyticsManager(context, config, callbackManager, eventManager, deviceInfo, coreState)
        coreState.analyticManager = analyticsManager
        // Also kept on the factory so it can be reached without holding the core state.
        this.analyticsManager = analyticsManager
        val userStateManager = UserStateManager(context)
        coreState.userStateManager = userStateManager
        val configManager = ConfigManager(context)
        coreState.configManager = configManager
        val logger = Logger.init(context, authManager, networkManager)
        coreState.logger = logger
        // Gets the account id from the config and its own MergeRetryScheduler, besides the shared
        // managers built above.
        anonymousFlowManager = AnonymousFlowManager(
            networkManager,
            analyticsManager,
            eventManager,
            databaseManager,
            config.accountId,
            MergeRetryScheduler(context)
        )
        coreState.anonymousFlowManager = anonymousFlowManager

        // Gamification initialization
        val writeKey = config.gamificationWriteKey
        val region = config.gamificationRegion
        val baseUrl = config.gamificationBaseUrl
        gamificationFlowManager = null
        // Example: a write key with baseUrl "" and a null region fails this check, so
        // gamificationFlowManager stays null and the core state gets none.
        if (writeKey != null && (!baseUrl.isNullOrEmpty() || region != null)) {
            // Resolve base URLs: explicit gamificationBaseUrl takes priority; region is fallback
            val apiBase: String
            val eventsBase: String
            val streamBase: String
            // A non-empty explicit base URL serves the API, events and stream endpoints alike.
            if (!baseUrl.isNullOrEmpty()) {
                apiBase = baseUrl
                eventsBase = baseUrl
                streamBase = baseUrl
            } else {
                // Safe to assert here: the outer check passed with baseUrl null or empty, which
                // requires a region.
                region!!
                apiBase = region.apiBaseUrl
                eventsBase = region.eventsBaseUrl
                streamBase = region.streamBaseUrl
            }
            val gamificationConfig = GamificationConfig(
                writeKey = writeKey,
                baseUrl = apiBase,
                eventsBaseUrl = eventsBase,
                streamBaseUrl = streamBase
            )
            val stateStore = GamificationStateStoreImpl()
            val gamificationDeviceInfo = GamificationDeviceInfoImpl(deviceInfo)
            val httpClient = GamificationHttpClient()
            // The same state store goes to both the network manager and the flow manager, so both
            // see the same gamification state.
            val gamificationNetworkManager = GamificationNetworkManagerImpl(httpClient, gamificationConfig, stateStore)
            gamificationFlowManager = GamificationFlowManager(
                gamificationNetworkManager,
                stateStore,
                gamificationDeviceInfo,
                gamificationConfig
            )
            gamificationFlowManager!!.themeMode = config.themeMode
            coreState.gamificationFlowManager = gamificationFlowManager

            // Inject token refresher
            val flowManager = gamificationFlowManager!!
            // Assigned after construction because the flow manager is built from the network
            // manager, so the refresher cannot be passed to the network manager's constructor.
            gamificationNetworkManager.tokenRefresher = {
                flowManager.performTokenRefresh()
            }

            // Inject BE event reporter
            gamificationFlowManager!!.beReporter = beReporter(analyticsManager)
        }

        return coreState
    }

    /**
     * Returns null when the last getCoreState call did not configure gamification.
     */
    fun getGamificationFlowManager(): GamificationFlowManager? = gamificationFlowManager

    /** Sends gamification's backend events through the analytics pipeline as behavioural events. */
    fun beReporter(analyticsManager: AnalyticsManager): IGamificationBEReporter = object : IGamificationBEReporter {
        // Passes the event name and attributes through unchanged.
        override fun reportBEEvent(eventName: String, attributes: HashMap<String, Any>) {
            analyticsManager.pushEvent(eventName, attributes)
        }
    }
}
