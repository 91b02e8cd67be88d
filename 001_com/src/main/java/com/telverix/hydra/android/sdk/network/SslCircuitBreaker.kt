package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow

/**
 * Circuit breaker for SSL certificate pinning failures.
 *
 * After repeated SSL failures, requests are paused with exponential backoff
 * instead of being retried in a tight loop.
 *
 * States:
 *   CLOSED  -> Normal operation, requests flow through
 *   OPEN    -> SSL failures reached threshold, requests blocked until the backoff expires
 *   HALF-OPEN -> After backoff period, requests are allowed again to test if SSL has recovered
 */
object SslCircuitBreaker {
    private const val TAG = "SslCircuitBreaker"
    private val consecutiveFailures = AtomicInteger(0)
    private val circuitOpen = AtomicBoolean(false)

    @Volatile
    private var pausedUntil: Long = 0L

    // After 3 consecutive SSL failures, pause
    private const val FAILURE_THRESHOLD = 3

    // Maximum backoff duration in seconds (10 minutes cap)
    private const val COOLDOWN_CAP_SECONDS = 600L

    fun recordFailure() {
        val count = consecutiveFailures.incrementAndGet()
        if (count >= FAILURE_THRESHOLD) {
            // Backoff is 2^count seconds capped at 600: 3 failures give 8s, 9 give 512s, and 10 or
            // more give 600s.
            val backoffSeconds = minOf(COOLDOWN_CAP_SECONDS, 2.0.pow(count.toDouble()).toLong())
            // Each failure past the threshold pushes the pause further out, measured from the
            // current failure.
            pausedUntil = System.currentTimeMillis() + backoffSeconds * 1000
            circuitOpen.set(true)
            Logger.e(TAG, "Circuit OPEN after $count consecutive SSL failures. Paused for ${backoffSeconds}s")
        }
    }

    fun recordSuccess() {
        consecutiveFailures.set(0)
        // The compare-and-set means only one caller resets pausedUntil and logs the close when
        // successes race.
        if (circuitOpen.compareAndSet(true, false)) {
            pausedUntil = 0L
            Logger.i(TAG, "Circuit CLOSED — SSL recovered")
        }
    }

    fun isCircuitOpen(): Boolean = circuitOpen.get()

    fun shouldAllowRequest(): Boolean {
        if (!circuitOpen.get()) return true
        // Once the pause ends every call returns true until recordSuccess closes the circuit; a
        // further failure reopens it with a longer pause.
        if (System.currentTimeMillis() >= pausedUntil) {
            // HALF-OPEN: Allow probe requests
            Logger.i(TAG, "Backoff expired, allowing probe request")
            return true
        }
        return false
    }
}
