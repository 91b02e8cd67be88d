package com.telverix.hydra.android.sdk.gamification.network

/**
 * Exception raised when the Gamification server responds with an error HTTP status
 * or when a network-level error occurs.
 *
 * [isRetriable] is `true` for status codes that are transient server-side conditions worth
 * retrying (rate-limiting, gateway errors, request timeout). Caller code should use this flag
 * to decide whether to re-enqueue or give up.
 */
internal class GamificationApiException(
    /** HTTP status code of the failed request. */
    val httpCode: Int,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /** Returns `true` for HTTP codes that indicate a transient condition worth retrying. */
    val isRetriable: Boolean get() = httpCode in RETRIABLE_CODES

    /**
     * Only these three codes are retriable; other 5xx codes such as 500 or 503 yield false, and a
     * code of 0 or -1 is never retriable.
     */
    companion object {
        /** HTTP status codes treated as retriable. */
        val RETRIABLE_CODES = setOf(429, 502, 408)
    }
}
