/*
 * Drives the legacy (non-visitor) event queue end to end under Robolectric, against the backend
 * that HydraTestHost records requests on. Each test builds a host with visitor tracking off and
 * initializes it to LEGACY_REGISTERED. It then signs in, which queues a user_signin event, and
 * waits on the backend or the Room queue. The tests check the authorize and token calls, Bearer
 * headers, batch sizes and token-expiry retries. They also check that an unanswered send, a failed
 * pin or an open SslCircuitBreaker leaves events queued. `use` closes the host when each test
 * ends.
 */
package com.telverix.hydra.android.sdk

import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.state.UserState
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyQueueTest {

    /**
     * Asserting the state first makes a broken setup fail here instead of as a later timeout.
     * Signing in queues user_signin, so the tests count one event more than they push.
     */
    private fun HydraTestHost.signedIn(): HydraAPI {
        assertEquals(UserState.LEGACY_REGISTERED, initialize())
        return HydraAPI.getDefaultInstance(app)!!.apply { pushUserSignin("user-1", email = "u1@example.com") }
    }

    /**
     * Blocks on the Room DAO and reads at most 500 rows, far above the 61 any test queues. It
     * reads HydraRoomDB.INSTANCE directly, so initialize must already have run.
     */
    private fun HydraTestHost.queued() = runBlocking {
        HydraRoomDB.INSTANCE!!.userEventDao().getAllUserEvents(500)
    }

    @Test
    fun eventsAreAuthorizedSentAndDeleted() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.signedIn().pushEvent("purchase", mapOf("amount" to 12))

        // Two events: user_signin from signedIn plus purchase.
        host.awaitBackend { events.size == 2 }
        assertEquals(setOf("user_signin", "purchase"), host.backend.events.map { it.second.get("name").asString }.toSet())
        // Both events share one authorize call, so the token is expected to be reused.
        assertEquals(1, host.backend.received("oauth/authorize").size)
        assertTrue(host.backend.received("mapp/events").all { it.headers["authorization"]!!.startsWith("Bearer ") })
        // The queue empties only after the backend has accepted the events.
        host.awaitQueue { queued().isEmpty() }
        // The credentials are stored encrypted.
        val stored = runBlocking { HydraRoomDB.INSTANCE!!.clientSecretDao().getClientSecret("acc-1") }
        val issued = host.backend.received("oauth/token").single().body
        assertTrue(issued.contains("client_id"))
        // If the client id were kept in readable form, the value read back would also appear in
        // the token request body.
        assertTrue(!issued.contains(stored.clientId))
    }

    @Test
    fun theQueueIsSentInBatchesOfFifty() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        assertEquals(UserState.LEGACY_REGISTERED, host.initialize())
        val api = HydraAPI.getDefaultInstance(host.app)!!
        runBlocking {
            repeat(60) {
                // Sixty behavioral events go straight into the queue before sign-in. `10 + it %
                // 50` keeps the seconds field within 10..59; for example, it = 55 gives 15.
                api.coreState.databaseManager!!.queueEventToDB(host.app, Event("user-1", "BE", "view_$it", "id-$it", "2026-01-01T00:00:${10 + it % 50}.000Z", JSONObject()), EventType.EVENT_BEHAVIORAL)
            }
        }
        // Sign-in adds the 61st event and starts sending the queue.
        api.pushUserSignin("user-1")

        host.awaitBackend { events.size == 61 }
        // 60 queued events plus user_signin make 61, sent as one batch of 50 and one of 11.
        assertEquals(listOf(50, 11), host.backend.received("mapp/events").map { JSONObject(it.body).getJSONArray("events").length() })
    }

    @Test
    fun anExpiredTokenIsDroppedAndTheSendRetried() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val api = host.signedIn()
        host.awaitBackend { events.size == 1 }
        // From here, the backend rejects the token it issued earlier.
        host.backend.expireTokens()

        api.pushEvent("after_expiry")

        // The longer wait covers the rejected send, a fresh token and the resend.
        host.awaitBackend(seconds = 30) { events.size == 2 }
        // One token for the first send and one issued after the expiry.
        assertEquals(2, host.backend.received("oauth/token").size)
        // At least the first post, the rejected one and the retry; `>=` tolerates extra attempts.
        assertTrue(host.backend.received("mapp/events").size >= 3)
    }

    @Test
    fun eventsTheServerDoesNotAnswerStayQueuedWithoutAResendLoop() = HydraTestHost {
        visitorTrackingEnabled = false
        // The backend records legacy event posts but sends no answer.
        answerLegacyEvents = false
    }.use { host ->
        host.signedIn()
        host.awaitBackend { events.size == 1 }
        // The pause gives any resend loop time to show. The assertions then expect exactly one
        // post and the event still queued.
        Thread.sleep(1500)

        assertEquals(1, host.backend.received("mapp/events").size)
        assertEquals(1, host.queued().size)
    }

    @Test
    fun aServerKeyThatDoesNotMatchThePinIsRefused() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val config = host.config { sslPublicKey("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=") }
        assertEquals(UserState.LEGACY_REGISTERED, host.initialize(config))
        HydraAPI.getDefaultInstance(host.app)!!.pushUserSignin("user-1")
        // The sign-in event reaches the queue even though it cannot be sent.
        host.awaitQueue { queued().size == 1 }
        Thread.sleep(1000)

        // Not even authorize is requested, so the refusal happens before the first request.
        assertTrue(host.backend.received("oauth/authorize").isEmpty())
        assertTrue(host.backend.received("mapp/events").isEmpty())
    }

    @Test
    fun anOpenCircuitBreakerStopsSends() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        repeat(3) { SslCircuitBreaker.recordFailure() }
        val api = host.signedIn()
        host.awaitQueue { queued().size == 1 }
        Thread.sleep(1000)
        assertTrue(host.backend.received("mapp/events").isEmpty())

        // One success closes the breaker. The next push then sends both waiting events,
        // user_signin and after_recovery.
        SslCircuitBreaker.recordSuccess()
        api.pushEvent("after_recovery")
        host.awaitBackend { events.size == 2 }
        assertNotEquals(0, host.backend.received("mapp/events").size)
    }
}
