/*
 * Robolectric tests of gamification driven through the SDK. signInPlayer starts the legacy flow
 * with gamification keys aimed at the test backend and signs in "player-1". player() also seeds
 * one campaign and two entry points and waits until the entry points are loaded. The tests then
 * use the returned GamificationFlowManager to check token registration and renewal, resync, the
 * rule engine's screen, cap, dismissal, trigger and popup rules, state sent to the server,
 * sign-out, analytics and HydraAPI setters. Callback results land in heard, which the tests poll.
 */
package com.telverix.hydra.gamification

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.gamification.model.AnalyticsEvent
import com.telverix.hydra.gamification.model.EntryPointData
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Signs "player-1" in on the legacy flow, gamification pointed at the stand-in; [callback] hears it. */
fun HydraTestHost.signInPlayer(callback: GamificationCallback) {
    // The callback is set before initialization so that onInitSuccess and the first entry-point
    // load are not missed.
    HydraAPI.setGamificationCallback(callback)
    assertEquals(UserState.LEGACY_REGISTERED, initialize(config {
        gamificationWriteKey(backend.gamificationWriteKey).gamificationBaseUrl(backend.gamificationUrl)
    }))
    HydraAPI.getDefaultInstance(app)!!.pushUserSignin("player-1")
}

@RunWith(RobolectricTestRunner::class)
class GamificationTest {

    /**
     * Synchronized because callbacks may add while the test thread polls the list through
     * awaitQueue.
     */
    private val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val callback = object : GamificationCallback {
        override fun onInitSuccess() { heard.add("init") }
        override fun onInitFailure(error: GamificationError) { heard.add("failure ${error.code}") }
        override fun onEntryPointsLoaded(entryPoints: List<EntryPointData>) { heard.add("entry points ${entryPoints.map { it.id }}") }
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /** A signed-in legacy user whose SDK initialized gamification against the stand-in. */
    private fun HydraTestHost.player(): GamificationFlowManager {
        // Both entry points' content points at this campaign c-1.
        backend.campaigns += json("""{"campaignId":"c-1","url":"https://game.invalid/c-1","type":"SPIN"}""")
        // ep-1 lists Home and Checkout but disallows Checkout, so of the screens used below it
        // passes only on Home; its showCount of 2 caps it after two impressions.
        backend.entryPoints += json("""{"_id":"ep-1","visible":true,"name":"Spin","triggerType":"STATIC","createdAt":"2026-01-02",
            "mobile":{"container":{"type":"FLOATING","android":{"disallowedActitivityList":["Checkout"]}},
            "conditions":{"priority":1,"showCount":{"count":2}},"content":[{"campaignId":"c-1"}],"displayScreen":["Home","Checkout"]}}""")
        // ep-2 has no screen lists, so screens never exclude it; it matches only the "purchase"
        // event, and its POPUP container makes it subject to per-screen popup dedup.
        backend.entryPoints += json("""{"_id":"ep-2","visible":true,"name":"Quiz","triggerType":"ACTION_EVENT","createdAt":"2026-01-01",
            "actionEventConfig":{"eventName":"purchase"},"mobile":{"container":{"type":"POPUP"},"content":[{"campaignId":"c-1"}]}}""")
        signInPlayer(callback)
        awaitQueue { heard.any { it.startsWith("entry points") } }
        return HydraAPI.getDefaultInstance(app)!!.getGamificationManager()!!
    }

    /**
     * Each gamification user registration is one generateusertoken request to the backend.
     */
    private fun HydraTestHost.registrations() = backend.received("generateusertoken").size

    @Test
    fun signInInitializesGamificationOnceForTheUser() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()

        // distinct() collapses repeated callbacks, so this checks which callbacks came and in what
        // order.
        assertEquals(listOf("init", "entry points [ep-1, ep-2]"), heard.distinct())
        assertEquals("player-1", JsonParser.parseString(host.backend.received("generateusertoken").last().body).asJsonObject.get("userId").asString)
        assertTrue(flow.isLoggedIn())

        flow.onSignOut()
        val before = host.registrations()
        // Two concurrent initializations for the same user after sign-out must register only once.
        runBlocking { listOf(async { flow.initialize("player-1", null) }, async { flow.initialize("player-1", null) }).awaitAll() }
        assertEquals(before + 1, host.registrations())

        // A blank user id is rejected and reported through onInitFailure with code -2.
        runBlocking { flow.onSignOut(); flow.initialize(" ", null) }
        assertEquals("failure -2", heard.last())
    }

    @Test
    fun remoteConfigStartsGamificationLazilyWithTheBackendReporter() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        HydraAPI.setGamificationCallback(callback)
        // A write key with an empty URL and no region starts the SDK without gamification.
        assertEquals(UserState.LEGACY_REGISTERED, host.initialize(host.config { gamificationWriteKey("key").gamificationBaseUrl("") }))
        // With an empty base URL the SDK has no gamification manager yet.
        assertNull(HydraAPI.getDefaultInstance(host.app)!!.getGamificationManager())
        val api = HydraAPI.getDefaultInstance(host.app)!!
        api.pushUserSignin("player-2")
        // Waiting for the sign-in event makes the user known before gamification is switched on.
        host.awaitBackend { events.isNotEmpty() }

        // The remote config supplies the real key and URL, and gamification then starts without
        // another sign-in.
        assertTrue(HydraAPI.updateRemoteConfig("org-1", "acc-1", gamificationWriteKey = host.backend.gamificationWriteKey,
            gamificationBaseUrl = host.backend.gamificationUrl))

        host.awaitQueue { "init" in heard }
        api.getGamificationManager()!!.beReporter!!.reportBEEvent("game_viewed", hashMapOf("campaign_id" to "c-1"))
        host.awaitBackend { events.any { it.second.get("name").asString == "game_viewed" } }
    }

    @Test
    fun aRejectedTokenIsRenewedAndTheCallRetried() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()
        val before = host.registrations()
        // After this the backend rejects the current token, so the forced resync gets a rejection
        // first.
        host.backend.expireGamificationTokens()

        runBlocking { flow.resync(force = true) }

        // Exactly one new registration shows the token was renewed once and the call retried with
        // it.
        assertEquals(before + 1, host.registrations())
        assertTrue(flow.isLoggedIn())
    }

    @Test
    fun resyncWaitsForItsTtlAndReportsOnlyChangedEntryPoints() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()
        heard.clear()

        // An unforced resync inside its TTL returns false, and a forced one with unchanged data
        // returns false too; neither calls the callback.
        assertFalse(runBlocking { flow.resync() })
        assertFalse(runBlocking { flow.resync(force = true) })
        assertTrue(heard.isEmpty())

        // Dropping ep-2 changes the data, so the forced resync returns true and reports only ep-1.
        host.backend.entryPoints.removeAt(1)
        assertTrue(runBlocking { flow.resync(force = true) })
        assertEquals(listOf("entry points [ep-1]"), heard)
    }

    @Test
    fun theRuleEngineAppliesScreensCapsDismissalsTriggersAndPopupDedup() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()

        // Checkout is disallowed for ep-1 and Settings is not in its display screens, so only Home
        // yields it.
        assertEquals(listOf("ep-1"), flow.getFilteredEntryPoints("Home").map { it.id })
        assertTrue(flow.getFilteredEntryPoints("Checkout").isEmpty())
        assertTrue(flow.getFilteredEntryPoints("Settings").isEmpty())

        // "purchase" matches ep-2's eventName; "view" matches nothing.
        assertEquals(listOf("ep-2"), flow.evaluateForEvent("purchase", "Home").map { it.id })
        assertTrue(flow.evaluateForEvent("view", "Home").isEmpty())
        // Once a popup has shown on Home, POPUP entry points are filtered there until
        // resetPopupDedup clears the set.
        flow.onPopupShown("Home")
        assertTrue(flow.evaluateForEvent("purchase", "Home").isEmpty())
        flow.resetPopupDedup()
        assertEquals(1, flow.evaluateForEvent("purchase", "Home").size)

        // Two impressions reach ep-1's showCount of 2, so it is capped.
        repeat(2) { flow.onEntryPointShown("ep-1", "FLOATING") }
        assertTrue(flow.getFilteredEntryPoints("Home").isEmpty())
        // A daily cap starts again on a new day.
        host.backend.entryPoints[0].getAsJsonObject("mobile").getAsJsonObject("conditions")
            .getAsJsonObject("showCount").addProperty("dailyRefresh", true)
        runBlocking { flow.resync(force = true) }
        // ep-1 was last shown today, so the daily refresh does not lift the cap yet.
        assertTrue(flow.getFilteredEntryPoints("Home").isEmpty())
        // Backdating ep-1's own day makes today a new day for its daily cap.
        SharedPrefsHelper.write("gamification_ep-1_DATE", "2000-01-01")
        // Another entry point of the same container type shown today leaves ep-1's day as it is.
        flow.onEntryPointShown("ep-3", "FLOATING")
        assertEquals(listOf("ep-1"), flow.getFilteredEntryPoints("Home").map { it.id })
        // One capped before entry points kept their own day reads the day its container type kept.
        repeat(2) { flow.onEntryPointShown("ep-1", "FLOATING") }
        // With ep-1's own date removed, the cap check falls back to the FLOATING container's date,
        // backdated here, so ep-1 passes again.
        SharedPrefsHelper.remove("gamification_ep-1_DATE")
        SharedPrefsHelper.write("gamification_FLOATING_DATE", "2000-01-01")
        assertEquals(listOf("ep-1"), flow.getFilteredEntryPoints("Home").map { it.id })

        // A dismissed entry point is filtered out by the rule engine, even when its event matches.
        runBlocking { flow.onEntryPointDismissed("ep-2", "c-1") }
        assertTrue(flow.evaluateForEvent("purchase", "Home").isEmpty())

        // An entry point sent without "visible" shows.
        host.backend.entryPoints += json("""{"_id":"ep-3","triggerType":"STATIC","mobile":{"container":{"type":"FLOATING"},
            "content":[{"campaignId":"c-1"}],"displayScreen":["Settings"]}}""")
        runBlocking { flow.resync(force = true) }
        // ep-3 lacks "visible" yet passes, and on Settings it is the only match.
        assertEquals(listOf("ep-3"), flow.getFilteredEntryPoints("Settings").map { it.id })
    }

    @Test
    fun clicksAndDismissalsReachTheServerAsTheyAre() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()
        runBlocking {
            // A click stores entryPointClicked true; a dismissal stores
            // entryPointCompleteStateViewed true and leaves clicked false, under the user's id.
            flow.onEntryPointClicked("ep-1", "c-1")
            flow.onEntryPointDismissed("ep-2", "c-1")
        }

        val states = host.backend.entryPointStates.getValue("player-1")
        assertTrue(states.getValue("ep-1").get("entryPointClicked").asBoolean)
        assertFalse(states.getValue("ep-2").get("entryPointClicked").asBoolean)
        assertTrue(states.getValue("ep-2").get("entryPointCompleteStateViewed").asBoolean)
    }

    @Test
    fun signOutClearsTheTokenAndCaches() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()

        // Sign-out runs asynchronously, so the test polls until the token and the cached entry
        // points are both gone.
        HydraAPI.getDefaultInstance(host.app)!!.pushUserSignOut("player-1")

        // The token goes first, then the caches.
        host.awaitQueue { !flow.isLoggedIn() && flow.entryPoints.isEmpty() }
        assertTrue(flow.getFilteredEntryPoints("Home").isEmpty())
    }

    @Test
    fun analyticsAndBackendEventsAreSent() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()
        runBlocking { flow.sendAnalyticsEvent(AnalyticsEvent(eventId = "a-1", sessionId = "s-1", eventName = "game_open", timestamp = "2026-01-01T00:00:00Z")) }
        // The backend reporter sends through the SDK's event path, while sendAnalyticsEvent goes
        // to the analytics endpoint.
        flow.beReporter!!.reportBEEvent("game_played", hashMapOf("campaign_id" to "c-1"))

        host.awaitBackend { analytics.isNotEmpty() && events.any { it.second.get("name").asString == "game_played" } }
        assertEquals("game_open", host.backend.analytics.single().get("event_name").asString)
    }

    @Test
    fun hydraApiGamificationCalls() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val flow = host.player()
        val api = HydraAPI.getDefaultInstance(host.app)!!

        api.setCapToken("cap-1")
        api.setThemeMode(ThemeMode.DARK)
        // While gamification is suppressed, getFilteredEntryPoints returns nothing; lifting it
        // brings ep-1 back on Home.
        api.setGamificationSuppressed(true)

        assertEquals("cap-1", api.getCapToken())
        assertEquals(ThemeMode.DARK, api.getThemeMode())
        assertTrue(api.isGamificationSuppressed())
        assertTrue(flow.getFilteredEntryPoints("Home").isEmpty())
        api.setGamificationSuppressed(false)
        assertEquals(1, flow.getFilteredEntryPoints("Home").size)
    }
}
