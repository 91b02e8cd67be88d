package com.telverix.hydra.android.sdk

import android.app.Activity
import android.os.Looper
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.AppState
import com.telverix.hydra.android.sdk.utils.LogType
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventJobsTest {

    /**
     * Initializes with auto screen views off, so only explicitly pushed events reach the backend.
     * The test fails unless the flow settles as VISITOR.
     */
    private fun HydraTestHost.visitor(): HydraAPI {
        assertEquals(UserState.VISITOR, initialize(config { autoScreenViewEnabled(false) }))
        return HydraAPI.getDefaultInstance(app)!!
    }

    /**
     * backend.events holds (path, event JSON) pairs; this keeps the JSON of the events sent to one
     * path.
     */
    private fun HydraTestHost.received(path: String) = backend.events.filter { it.first == path }.map { it.second }

    @Test
    fun behaviouralEventsCarryTheSessionAndDeviceContext() = HydraTestHost().use { host ->
        val api = host.visitor()
        // An empty-named event is pushed first. The single() below passes only if that call sends
        // nothing to the events path.
        api.pushEvent("")
        api.pushEvent("add_to_cart", mapOf("sku" to "A-1"))

        host.awaitBackend { events.isNotEmpty() }
        val event = host.received("/hydra/api/v1/mobile/events").single()
        assertEquals("add_to_cart", event.get("name").asString)
        assertEquals("A-1", event.getAsJsonObject("attributes").get("sku").asString)
        // Reads the raw request body to check the envelope. Every listed context key must be
        // present, and the visitor's identifierValue must equal the one visitor the backend
        // registered.
        val body = com.google.gson.JsonParser.parseString(host.backend.received("api/v1/mobile/events").single().body).asJsonObject
        val context = body.getAsJsonObject("context")
        for (key in listOf("sessionId", "deviceId", "osName", "osVersion", "appVersion", "timezone", "deviceModel", "networkWifi")) {
            assertTrue("context lacks $key", context.has(key))
        }
        assertEquals(host.backend.visitors.keys.single(), body.getAsJsonObject("visitor").get("identifierValue").asString)
    }

    @Test
    fun deliveryReportsGoToTheRootDlrEndpoint() = HydraTestHost().use { host ->
        host.visitor().pushDLREvent("delivered", mapOf("scope" to "s-1"))

        host.awaitBackend { events.isNotEmpty() }
        assertEquals("delivered", host.received("/api/v1/mappsdk/dlr").single().get("name").asString)
        // Only checks that the DLR request carries no authorization header.
        assertFalse(host.backend.received("mappsdk/dlr").single().headers.containsKey("authorization"))
    }

    @Test
    fun screenViewsAreSentByCallAndOnEachResumedActivity() = HydraTestHost().use { host ->
        assertEquals(UserState.VISITOR, host.initialize())
        HydraAPI.getDefaultInstance(host.app)!!.pushScreenView("Home")
        host.startActivity(Activity::class.java)

        // Two events are expected: one from pushScreenView and one from resuming the activity,
        // whose screen_name is the activity's class name, Activity.
        host.awaitBackend { events.size == 2 }
        val screens = host.received("/hydra/api/v1/mobile/events").map { it.getAsJsonObject("attributes").get("screen_name").asString }
        assertEquals(setOf("Home", "Activity"), screens.toSet())
    }

    @Test
    fun foregroundAndBackgroundReachTheAppStateAndRenewAnExpiredVisitor() = HydraTestHost().use { host ->
        host.visitor()
        // An expiry value of 1 makes the stored visitor count as expired, so coming to the
        // foreground must register a second one. The check below then requires both registrations
        // to share one externalId.
        SharedPrefsHelper.write("VISITOR_EXPIRY_TIME", 1L)

        val activity = host.startActivity(Activity::class.java)
        assertTrue(AppState.isAppInForeground)
        host.awaitBackend { visitors.size == 2 }
        assertEquals(1, visitors(host).map { it.externalId }.distinct().size)

        activity.pause().stop()
        // ProcessLifecycleOwner delays its stop event, so the main looper is run forward one
        // second before the background check.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(AppState.isAppInForeground)
    }

    private fun visitors(host: HydraTestHost) = host.backend.visitors.values

    @Test
    fun remoteLogsAreSentAfterTheLegacyFlowIsReady() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        assertEquals(UserState.LEGACY_REGISTERED, host.initialize(host.config { remoteDebugLevel(LogType.DEBUG) }))
        repeat(20) { com.telverix.hydra.android.sdk.utils.Logger.d("log line $it") }

        host.awaitBackend { logs.isNotEmpty() }
        val entries = host.backend.logs.flatMap { it.getAsJsonArray("mappsdk_logs") }
        assertTrue(entries.any { it.asJsonObject.get("message").asString.contains("log line") })
        // An upload's own lines are kept out of the next upload, so uploads do not start each other.
        Thread.sleep(1000)
        // Checks every upload received so far, including any that arrived during the wait above.
        assertTrue(host.backend.logs.flatMap { it.getAsJsonArray("mappsdk_logs") }
            .none { it.asJsonObject.get("message").asString.let { m -> "HYDRA_LOGS" in m || "mapp/logs" in m } })
    }
}
