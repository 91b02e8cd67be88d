/*
 * Sends SDK log messages to the Android log under one fixed tag, at a priority taken from
 * HydraAPI.debugLevel.
 */
package com.telverix.hydra.android.sdk.logger

import android.util.Log
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.LogType

class ConsoleLoggerAdapter : HydraLogger {
    override fun log(message: String, logLevel: LogType, t: Throwable?) {
        logToConsole(message, t)
    }

    /**
     * Prints any throwable's stack trace first, then passes the fixed tag and the message to the
     * chosen Log function.
     */
    private fun logData(message: String, t: Throwable?, logAction: (String?, String) -> Int) {
        t?.printStackTrace()
        logAction("HYDRA CAPILLARY SDK", message)
    }

    // The configured debug level picks the android.util.Log priority: 0 = error ... 4 = verbose
    private fun logToConsole(message: String, t: Throwable?) {
        // A level outside 0 to 4 matches no branch, so the message is dropped.
        when (HydraAPI.debugLevel) {
            0 -> logData(message, t, Log::e)
            1 -> logData(message, t, Log::w)
            2 -> logData(message, t, Log::i)
            3 -> logData(message, t, Log::d)
            4 -> logData(message, t, Log::v)
        }
    }

}
