package com.telverix.hydra.android.sdk.utils

/**
 * Log levels. A logger set to a level keeps the entries whose [intValue] is at or below it, so
 * OFF (below every level) keeps none and VERBOSE keeps all.
 */
enum class LogType(private val value: Int) {
    /**
     * -1 is below every real level, so a logger set to OFF keeps nothing.
     */
    OFF(-1),
    ERROR(0),
    WARN(1),
    INFO(2),
    DEBUG(3),
    VERBOSE(4);

    fun intValue(): Int = value
}
