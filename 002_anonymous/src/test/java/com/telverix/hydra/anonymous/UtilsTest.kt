/*
 * Checks that Utils.parseExpiresAt turns UTC ISO-8601 times, with or without milliseconds, into
 * epoch millis. Null, blank or unparseable input falls back to one day from now.
 */
package com.telverix.hydra.anonymous

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun parsesExpiryWithAndWithoutMillisAndFallsBackToADay() {
        // This instant is 123 ms later than the next line's, which has no millisecond part.
        assertEquals(1705314600123L, Utils.parseExpiresAt("2024-01-15T10:30:00.123Z"))
        assertEquals(1705314600000L, Utils.parseExpiresAt("2024-01-15T10:30:00Z"))

        for (bad in listOf(null, " ", "tomorrow")) {
            // The bounds come from the clock before and after the call, since the fallback is now
            // plus 86_400_000 ms (one day).
            val before = System.currentTimeMillis() + 86_400_000L
            val expiry = Utils.parseExpiresAt(bad)
            assertTrue("$bad -> $expiry", expiry in before..System.currentTimeMillis() + 86_400_000L)
        }
    }
}
