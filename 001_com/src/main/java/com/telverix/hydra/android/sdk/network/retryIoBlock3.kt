package com.telverix.hydra.android.sdk.network

/**
 * Runs the block through doBackgroundTask, passing requestType unchanged.
 */
suspend fun CoroutineControlledHelper.retryIoBlock3(requestType: Boolean, block: suspend () -> Unit) = doBackgroundTask(requestType, block)
