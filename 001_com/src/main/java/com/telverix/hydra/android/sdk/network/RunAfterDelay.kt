/*
 * Waits delayDuration milliseconds without blocking the thread, then runs the block and returns
 * its result.
 */
package com.telverix.hydra.android.sdk.network

import kotlinx.coroutines.delay

internal suspend fun <T> runAfterDelay(delayDuration: Long, block: suspend () -> T): T {
    // If the coroutine is cancelled during this wait, the block never runs.
    delay(delayDuration)
    return block()
}
