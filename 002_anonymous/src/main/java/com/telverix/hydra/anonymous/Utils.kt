package com.telverix.hydra.anonymous

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Static utility functions for the Hydra SDK.
 */
internal object Utils {

    /**
     * SimpleDateFormat is not thread-safe, and this shared instance is used with no locking.
     */
    private val isoFormatWithMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val isoFormatNoMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Parses an ISO 8601 date string from the backend into an epoch timestamp (ms).
     * Handles formats with and without milliseconds.
     *
     * Returns current time + 24h as a safe fallback if parsing fails.
     */
    fun parseExpiresAt(expiresAt: String?): Long {
        // A null, empty or whitespace-only string skips parsing and falls straight back to now
        // plus 24h.
        if (expiresAt.isNullOrBlank()) return defaultExpiry()
        return try {
            // Try with milliseconds first (e.g. 2024-01-15T10:30:00.000Z)
            isoFormatWithMillis.parse(expiresAt)?.time
                ?: isoFormatNoMillis.parse(expiresAt)?.time
                ?: defaultExpiry()
        } catch (e: Exception) {
            // The millis format throws on input without a fraction, so a second try is made
            // without it.
            try {
                isoFormatNoMillis.parse(expiresAt)?.time ?: defaultExpiry()
            } catch (e2: Exception) {
                defaultExpiry()
            }
        }
    }

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000.
     */
    fun defaultExpiry(): Long = System.currentTimeMillis() + 86_400_000L // +24h
}
