package com.telverix.hydra.android.sdk.callbacks

import android.content.Context

/**
 * Failure Flush Listener - lifecycle callback for flushing failed events.
 */
interface FailureFlushListener {
    /**
     * Called to flush failed events.
     *
     * @param context Android Context for accessing application resources and services.
     *                May be null.
     */
    suspend fun failureFlush(context: Context?)
}
