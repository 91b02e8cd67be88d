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
import com.telverix.hydra.gamification.ui.GamificationUIManager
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
    var databaseManager: DBManager? = null
    var config: HydraConfig? = null
    var callbackManager: CallbackManager? = null
    var eventManager: EventManager? = null
    var analyticManager: AnalyticsManager? = null
    var configManager: ConfigManager? = null
    var userStateManager: UserStateManager? = null
    var lifecycleManager: LifecycleManager? = null
    var authManager: AuthManager? = null
    var logger: Logger? = null

    // Internal coroutine scope for async operations
    internal val ioScope = CoroutineScope(Dispatchers.IO + Job())

    // SDK Flows - optional
    var anonymousFlowManager: IAnonymousFlowManager? = null
    var gamificationFlowManager: GamificationFlowManager? = null
        // Each flow manager the SDK builds gets the UI that opens its campaigns.
        set(value) {
            field = value
            value?.let { GamificationUIManager.attach(it) }
        }

    /**
     * Update the HydraConfig and propagate changes to all components that need it
     */
    fun updateConfig(newConfig: HydraConfig) {
        // The stored config is replaced before propagation, so config already holds
        // newConfig while the network manager is being updated.
        this.config = newConfig

        // Propagate config changes to components that need it
        networkManager?.updateConfig(newConfig)

        // The account id is logged on every update, including when the same config is applied
        // again.
        Logger.d("HydraCoreState config updated for account: ${newConfig.accountId}")
    }
}
