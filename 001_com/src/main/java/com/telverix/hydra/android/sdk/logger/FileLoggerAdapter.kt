/*
 * A HydraLogger whose log method receives a message, a level and an optional throwable.
 */
package com.telverix.hydra.android.sdk.logger

import com.telverix.hydra.android.sdk.utils.LogType

class FileLoggerAdapter : HydraLogger {
    override fun log(message: String, logLevel: LogType, t: Throwable?) {

    }
}
