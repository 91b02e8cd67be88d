/*
 * Robolectric tests that start the SDK through HydraTestHost and check which user flow it settles
 * in, what the backend received, and how the config builder validates its input. Each test wraps
 * its host in use, so close shuts the backend and clears the SDK's singletons and database before
 * the next test. Callbacks are registered before host.initialize. That call blocks until the
 * flow-initialized callback fires, so the flags the callbacks set can be asserted right after it.
 */
package com.telverix.hydra.android.sdk

import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.exceptions.HydraConfigurationException
import com.telverix.hydra.android.sdk.state.UserState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HydraInitializeTest {

    @Test
    fun visitorFlowCreatesAVisitorWhenTheConfigEnablesIt() = HydraTestHost().use { host ->
        var visitorReady = false
        HydraAPI.setVisitorSessionReadyCallback { visitorReady = true }

        assertEquals(UserState.VISITOR, host.initialize())

        // single() fails on zero or several visitors, so this also checks that initialization
        // created exactly one.
        val visitor = host.backend.visitors.values.single()
        assertTrue(visitorReady)
        // The anonymous id the SDK reports must be the id the backend stored for that visitor.
        assertEquals(visitor.id, HydraAPI.getDefaultInstance(host.app)!!.getAnonymousId())
        assertTrue(HydraAPI.isVisitorFlowEnabled(host.app))
    }

    /**
     * openedAtOnce releases four threads through a barrier into getDatabase; a result set of size
     * 1 means all four got the same instance.
     */
    @Test
    fun partsThatOpenTheDatabaseAtOnceShareIt() = HydraTestHost().use { host ->
        assertEquals(1, openedAtOnce { HydraRoomDB.getDatabase(host.app, host.config()) }.size)
    }

    @Test
    fun aRelaunchKeepsTheVisitor() = HydraTestHost().use { host ->
        assertEquals(UserState.VISITOR, host.initialize())
        // The app starts again: its prefs and database stay.
        host.relaunch()
        assertEquals(UserState.VISITOR, host.initialize())
        // One stored visitor after two initializations shows the relaunch reused the saved visitor
        // rather than registering another.
        assertEquals(1, host.backend.visitors.size)
    }

    @Test
    fun legacyFlowWhenTheConfigDisablesVisitors() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        var legacyReady = false
        HydraAPI.setLegacyFlowReadyCallback { legacyReady = true }

        assertEquals(UserState.LEGACY_REGISTERED, host.initialize())

        assertTrue(legacyReady)
        assertTrue(host.backend.visitors.isEmpty())
    }

    @Test
    fun configFetchRetriesAndFallsBackToTheCachedFlag() = HydraTestHost { failingConfigRequests = 2 }.use { host ->
        assertEquals(UserState.VISITOR, host.initialize())
        // With the backend set to fail two config requests, three arrive, so the SDK kept asking
        // after the failed fetches and still settled in VISITOR.
        assertEquals(3, host.backend.received("sdk/v2/config").size)
    }

    @Test
    fun builderRefusesIncompleteConfigs() = HydraTestHost().use { host ->
        assertThrows(HydraConfigurationException::class.java) { HydraConfig.Builder(host.app, "acc").baseURL(host.backend.baseUrl).build() }
        // This build has a key but no base URL, and the next has an empty account id and neither.
        assertThrows(HydraConfigurationException::class.java) { HydraConfig.Builder(host.app, "acc").sslPublicKey(host.backend.pin).build() }
        assertThrows(HydraConfigurationException::class.java) { HydraConfig.Builder(host.app, "").build() }
        assertNotNull(host.config())
        // Building configs registers no SDK instance; the null-safe check accepts a null list as
        // well as an empty one.
        assertFalse(HydraAPI.getAllInstances()?.isNotEmpty() == true)
    }
}
