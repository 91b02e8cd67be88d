package com.telverix.hydra.android.sdk

import android.content.Context
import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.callbacks.CallbackManager
import com.telverix.hydra.android.sdk.config.ConfigManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.event.EventManager
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.managers.AuthManager
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.state.UserStateManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.interfaces.IAnonymousFlowManager
import com.telverix.hydra.gamification.GamificationFlowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Container for the core SDK managers, services and utilities.
 */
internal open class HydraCoreState(protected val context: Context?) {

    // Core infrastructure components
    var deviceInfo: DeviceInfo? = null
    var networkManager: NetworkManager? = null
    private var databaseManager: DBManager? = null
    private var hydraConfig: HydraConfig? = null
    private var callbackManager: CallbackManager? = null
    private var eventManager: EventManager? = null
    private var analyticsManager: AnalyticsManager? = null
    var configManager: ConfigManager? = null
    var userStateManager: UserStateManager? = null
    private var lifecycleManager: LifecycleManager? = null
    private var authManager: AuthManager? = null
    private var logger: Logger? = null

    // Internal coroutine scope for async operations
    internal val ioScope = CoroutineScope(Dispatchers.IO + Job())

    // SDK Flows - optional
    var anonymousFlowManager: IAnonymousFlowManager? = null
    var gamificationFlowManager: GamificationFlowManager? = null

    /**
     * Every manager slot starts null and is filled by its setter; the setters take non-null
     * values, so a slot cannot be cleared through them.
     */
    fun setDatabaseManager(dbManager: DBManager) {
        databaseManager = dbManager
    }

    /**
     * Returns null until setDatabaseManager has been called, so callers must handle an unset
     * manager.
     */
    fun getDatabaseManager(): DBManager? = databaseManager

    fun setConfig(hydraConfig: HydraConfig) {
        this.hydraConfig = hydraConfig
    }

    fun getConfig(): HydraConfig? = hydraConfig

    /**
     * Update the HydraConfig and propagate changes to all components that need it
     */
    fun updateConfig(newConfig: HydraConfig) {
        // The stored config is replaced before propagation, so getConfig() already returns
        // newConfig while the network manager is being updated.
        this.hydraConfig = newConfig

        // Propagate config changes to components that need it
        networkManager?.updateConfig(newConfig)

        // The account id is logged on every update, including when the same config is applied
        // again.
        Logger.d("HydraCoreState config updated for account: ${newConfig.accountId}")
    }

    fun setCallbackManager(callbackManager: CallbackManager) {
        this.callbackManager = callbackManager
    }

    fun getCallbackManager(): CallbackManager? = callbackManager

    fun setEventManager(eventManager: EventManager) {
        this.eventManager = eventManager
    }

    fun getEventManager(): EventManager? = eventManager

    fun setAnalyticManager(analyticsManager: AnalyticsManager) {
        this.analyticsManager = analyticsManager
    }

    fun getAnalyticManager(): AnalyticsManager? = analyticsManager

    fun setLifecycleManager(lifecycleManager: LifecycleManager) {
        this.lifecycleManager = lifecycleManager
    }

    fun getLifecycleManager(): LifecycleManager? = lifecycleManager

    fun setAuthManager(authManager: AuthManager) {
        this.authManager = authManager
    }

    fun getAuthManager(): AuthManager? = authManager

    /**
     * The logger is stored but never read here; logging in this class goes through the static
     * Logger calls.
     */
    fun setLogger(logger: Logger) {
        this.logger = logger
    }
}
