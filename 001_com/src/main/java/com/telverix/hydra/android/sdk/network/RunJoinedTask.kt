/*
 * Runs the block directly in the caller's coroutine and returns its result, passing on any
 * exception it throws.
 */
package com.telverix.hydra.android.sdk.network

internal suspend fun <T> runJoinedTask(block: suspend () -> T): T {
    return block()
}
