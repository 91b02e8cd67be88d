package com.telverix.hydra.anonymous.merge

import com.telverix.hydra.anonymous.merge.dto.MergeRequest

/**
 * Schedules a retry of a merge request whose API call failed.
 *
 * Pass `null` as `retryScheduler` in [MergeProfileService] to skip the retry
 * fallback entirely.
 */
interface IMergeRetryScheduler {
    /**
     * Receives the request exactly as built, including the FCM token and session ID captured at
     * merge time.
     */
    fun schedule(request: MergeRequest)
}
