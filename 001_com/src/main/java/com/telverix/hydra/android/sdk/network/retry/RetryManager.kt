/*
 * Offers two independent retry aids: a backoff schedule that callers drive through incrementRetry,
 * getDelayFrequency and resetRetry, and withRetry, which reruns a suspending block with its own
 * linear waits and never touches retryCount.
 */
package com.telverix.hydra.android.sdk.network.retry

import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.anonymous.NonRetriableException
import kotlinx.coroutines.delay

internal class RetryManager {
    companion object {
        private const val VISITOR_API_MAX_RETRIES = 3
    }

    private var currentDelay: Long = 0
    private val initialDelay: Long = 5000L

    @VisibleForTesting
    var retryCount = 0
        private set

    fun getDelayFrequency(): Long {
        when {
            // Counts 0 and 1 give 1 and 5000 ms, and count 3 gives 5000 × 3! = 30000; from count 4
            // the 120000 cap applies, and from count 10 the last computed value is returned
            // unchanged.
            retryCount == 0 -> return 1
            retryCount == 1 -> return initialDelay
            retryCount < 10 -> currentDelay =
                (initialDelay * factorial(retryCount)).coerceAtMost(120000L)
        }
        Logger.d("Retry $retryCount : Delay $currentDelay")
        return currentDelay
    }

    fun incrementRetry() {
        retryCount++
    }

    fun resetRetry() {
        retryCount = 0
        currentDelay = 0
    }

    @Suppress("MagicNumber")
    private fun factorial(num: Int) = (2..num).fold(1) { acc, i -> acc * i }

    /**
     * Runs [block] up to [maxAttempts] times (3 by default), waiting 5s times the attempt number
     * between attempts. A [NonRetriableException] is rethrown immediately.
     */
    internal suspend fun <T> withRetry(
        maxAttempts: Int = VISITOR_API_MAX_RETRIES,
        block: suspend () -> T
    ): T {
        var lastException: Exception? = null
        for (attempt in 1..maxAttempts) {
            try {
                return block()
            } catch (e: NonRetriableException) {
                Logger.w("Visitor API: non-retriable error ${e.responseCode}, giving up immediately")
                throw e
            } catch (e: Exception) {
                lastException = e
                Logger.w("Visitor API attempt $attempt/$maxAttempts failed: ${e.message}")
                // There is no wait after the final attempt, so 3 attempts wait 5 s and then 10 s.
                if (attempt < maxAttempts) {
                    delay(5000L * attempt)
                }
            }
        }
        throw lastException!!
    }
}
