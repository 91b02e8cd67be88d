package com.telverix.hydra.android.sdk.logger

import com.telverix.hydra.android.sdk.utils.LogType

/**
 * A log sink; each adapter decides from the level whether and where the message goes.
 */
interface HydraLogger {
    /**
     * t is null when there is no throwable; each adapter checks logLevel itself.
     */
    fun log(message: String, logLevel: LogType, t: Throwable?)
}
