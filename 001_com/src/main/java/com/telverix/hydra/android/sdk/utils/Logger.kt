package com.telverix.hydra.android.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.logger.ConsoleLoggerAdapter
import com.telverix.hydra.android.sdk.logger.HydraLogger
import com.telverix.hydra.android.sdk.logger.RemoteLoggerAdapter
import com.telverix.hydra.android.sdk.managers.AuthManager
import com.telverix.hydra.android.sdk.network.NetworkManager

/**
 * A simple, multi-logger adapter that forwards every
 * log line to the registered [HydraLogger] adapters
 * (console and remote).
 */

@SuppressLint("StaticFieldLeak")
internal object Logger {

    /**
     * Every log call iterates this list in insertion order; adapters are only added by the init
     * methods and onLegacyFlowReady, and only removed by reset().
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val adapters: ArrayList<HydraLogger> = arrayListOf()

    private var remoteLevelLog = LogType.OFF.intValue()
    private var consoleLevelLog = LogType.OFF.intValue()
    public var remoteLoggerAdapter: RemoteLoggerAdapter? = null

    public var consoleLoggerAdapter: ConsoleLoggerAdapter? = null
    public var isRemoteLoggerEnabled = false

    public var isConsoleLoggerEnabled = false

    // Saved from init(context, authManager, networkManager) so onLegacyFlowReady() can
    // register the remote adapter later.
    private var savedContext: Context? = null
    private var savedAuthManager: AuthManager? = null
    private var savedNetworkManager: NetworkManager? = null

    /**
     * Initializes the Logger with the configured console and remote log levels
     * and keeps the dependencies needed by the remote adapter.
     * @param context Application Context
     * @param authManager Needs AuthManager to added token for Error Logs Requests
     * @param networkManager Needs NetworkManager for Error Logs Requests
     */
    public fun init(context: Context, authManager: AuthManager, networkManager: NetworkManager): Logger {
        // Both levels are read from HydraAPI when this runs, so later changes there are seen only
        // through onLegacyFlowReady.
        remoteLevelLog = HydraAPI.remoteDebugLevel
        consoleLevelLog = HydraAPI.debugLevel

        savedContext = context
        savedAuthManager = authManager
        savedNetworkManager = networkManager

        // Only create a console adapter if none was registered by an earlier init(logLevel) call.
        if (consoleLevelLog != LogType.OFF.intValue() && consoleLoggerAdapter == null) {
           consoleLoggerAdapter = ConsoleLoggerAdapter()
           adapters.add(consoleLoggerAdapter!!)
           isConsoleLoggerEnabled = true
        }

        return this
    }

    /**
     * Initializes only the console logger
     * @param logLevel
     * @return Logger
     */
    public fun init(logLevel: Int): Logger {
        // Unlike the other init, this one does not check for an existing console adapter, so
        // calling it twice adds a second adapter and duplicates console output.
        if (logLevel != LogType.OFF.intValue()) {
            consoleLevelLog = logLevel
            consoleLoggerAdapter = ConsoleLoggerAdapter()
            adapters.add(consoleLoggerAdapter!!)
            isConsoleLoggerEnabled = true
        }
        return this
    }

    /**
     * message.toString() turns a null message into "null"; the suffix overloads do the same
     * through string templates.
     */
    fun v(message: String?) = log(message.toString(), LogType.VERBOSE, null)

    fun v(suffix: String, message: String?) = log("$suffix $message", LogType.VERBOSE, null)

    fun v(suffix: String , message: String?, t: Throwable?) = log("$suffix $message" , LogType.VERBOSE , t)

    fun v(message: String?, t: Throwable?) = log(message.toString() , LogType.VERBOSE , t)

    fun d(message: String?) = log(message.toString(), LogType.DEBUG, null)

    fun d(suffix: String, message: String?) = log("$suffix $message", LogType.DEBUG, null)

    fun d(suffix: String , message: String?, t: Throwable?) = log("$suffix $message" , LogType.DEBUG , t)

    fun d(message: String?, t: Throwable?) = log(message.toString() , LogType.DEBUG , t)

    fun i(message: String?) = log(message.toString(), LogType.INFO, null)

    fun i(suffix: String, message: String?) = log("$suffix $message", LogType.INFO, null)

    fun i(suffix: String , message: String?, t: Throwable?) = log("$suffix $message" , LogType.INFO , t)

    fun i(message: String?, t: Throwable?) = log(message.toString() , LogType.INFO , t)

    fun w(message: String?) = log(message.toString(), LogType.WARN, null)

    fun w(suffix: String, message: String?) = log("$suffix $message", LogType.WARN, null)

    fun w(suffix: String , message: String?, t: Throwable?) = log("$suffix $message" , LogType.WARN , t)

    fun w(message: String?, t: Throwable?) = log(message.toString() , LogType.WARN , t)

    fun e(message: String?) = log(message.toString(), LogType.ERROR, null)

    fun e(suffix: String, message: String?) = log("$suffix $message", LogType.ERROR, null)

    fun e(suffix: String, message: String?, t: Throwable?) = log("$suffix $message" , LogType.ERROR , t)

    fun e(message: String?, t: Throwable?) = log(message.toString() , LogType.ERROR , t)

    // Forwards the app-open event to the remote adapter, if one is registered
    fun onAppOpen(context: Context) {
        remoteLoggerAdapter?.onAppOpen(context)
    }

    /**
     * Prefixes the message with the stored CUID and
     * passes it to every registered adapter
     * @param message Log or Error Description Text
     * @param logLevel Level of the log; VERBOSE is sent to remote adapters as DEBUG
     * @param t Throwable or Exception
     */
    private fun log(message: String, logLevel: LogType, t: Throwable?) {
        // A missing CUID never blocks logging: an uninitialized helper or a read failure yields an
        // empty prefix, giving "[] message".
        val cuid: String = try {
            if (SharedPrefsHelper.isInitialized()) SharedPrefsHelper.read("CUID", "") else ""
        } catch (ex: Exception) {
            // Reached only when the read throws; the adapters are called directly so log() is not
            // re-entered.
            adapters.forEach { it.log("[] Shared Pref Helper not initialized" + ex, LogType.ERROR, null) }
            ""
        }
        // Error Log format => [CUID] "Error Message"
        val errorLog = "[$cuid] $message"
        // VERBOSE is downgraded to DEBUG only for remote adapters; console adapters receive the
        // level unchanged.
        adapters.forEach { adapter ->
            if (adapter is RemoteLoggerAdapter && logLevel == LogType.VERBOSE) {
                adapter.log(errorLog, LogType.DEBUG, t)
            } else {
                adapter.log(errorLog, logLevel, t)
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun setConsoleLevelLog(logLevel: Int) {
        consoleLevelLog = logLevel
    }

    /**
     * Registers the remote adapter, using the dependencies saved by
     * init(context, authManager, networkManager), once the current remote
     * log level is known.
     */
    fun onLegacyFlowReady() {
        // Returns silently until init(context, authManager, networkManager) has run, or after
        // reset() has cleared the saved dependencies.
        val ctx = savedContext ?: return
        val auth = savedAuthManager ?: return
        val net = savedNetworkManager ?: return

        val currentRemoteLevel = HydraAPI.remoteDebugLevel
        // No remote adapter for OFF or VERBOSE, and only one adapter at a time.
        if (currentRemoteLevel == LogType.OFF.intValue() || currentRemoteLevel == LogType.VERBOSE.intValue() || remoteLoggerAdapter != null) return
        remoteLevelLog = currentRemoteLevel
        remoteLoggerAdapter = RemoteLoggerAdapter(ctx, auth, net)
        adapters.add(remoteLoggerAdapter!!)
        isRemoteLoggerEnabled = true
    }

    /**
     * Clears the shared `adapters` list and the adapter, flag and saved
     * dependency state left behind by previous init() calls.
     */
    fun reset() {
        // consoleLevelLog and remoteLevelLog are not reset here; the next init overwrites them
        // from HydraAPI or its argument.
        adapters.clear()
        remoteLoggerAdapter = null
        consoleLoggerAdapter = null
        isRemoteLoggerEnabled = false
        isConsoleLoggerEnabled = false
        savedContext = null
        savedAuthManager = null
        savedNetworkManager = null
    }
}
