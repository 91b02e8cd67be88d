/*
 * Tests the jobs that turn a visitor into a user and that follow from it. These are merging on
 * sign-in or sign-up, retrying a failed merge through MergeRetryWorker, and visitor versus user
 * profile and push updates. They also cover preferences, sign-out, context setters and re-keying
 * by remote config. Most tests start as a VISITOR through `visitor()`, which also records every
 * later state change in `states`. The tests then call HydraAPI and wait on the visitors, events
 * and requests the host's backend recorded. The helpers parse merge bodies into (type, value)
 * identifier pairs, so tests can compare what each merge sent.
 */
package com.telverix.hydra.android.sdk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.telverix.hydra.android.sdk.merge.MergeRetryWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class UserJobsTest {

    /**
     * Synchronized so the state callback can add from SDK threads while the test thread reads.
     */
    private val states: MutableList<UserState> = Collections.synchronizedList(mutableListOf())

    private fun HydraTestHost.visitor(): HydraAPI {
        // Without automatic screen views, the backend's event lists hold only the events the tests
        // cause.
        assertEquals(UserState.VISITOR, initialize(config { autoScreenViewEnabled(false) }))
        HydraAPI.setUserStateChangedCallback { states.add(it) }
        return HydraAPI.getDefaultInstance(app)!!
    }

    /**
     * Only events posted to a userEvents path, as opposed to the legacy mapp/events route.
     */
    private fun HydraTestHost.userEvents() = backend.events.filter { it.first.endsWith("userEvents") }.map { it.second }

    private fun HydraTestHost.merges(): List<JsonObject> =
        backend.received("visitors/merge").map { JsonParser.parseString(it.body).asJsonObject }

    /**
     * Reads user.profiles[0].identifiers. If any level is missing, it throws and fails the test.
     */
    private fun JsonObject.identifiers() = getAsJsonObject("user").getAsJsonArray("profiles")[0].asJsonObject
        .getAsJsonArray("identifiers").map { it.asJsonObject.get("type").asString to it.asJsonObject.get("value").asString }

    @Test
    fun signInMergesTheVisitorAndThenSendsTheUserEvent() = HydraTestHost().use { host ->
        val api = host.visitor()
        // An empty id is expected to cause neither a merge nor an event, because the asserts below
        // use `single()`.
        api.pushUserSignin("")
        api.pushUserSignin("user-1", firstName = "Ada", email = "ada@example.com")

        host.awaitBackend { visitors.values.single().mergedInto != null && events.isNotEmpty() }
        // Only the email becomes a merge identifier; firstName is not one.
        assertEquals(listOf("email" to "ada@example.com"), host.merges().single().identifiers())
        assertEquals("user_signin", host.userEvents().single().get("name").asString)
        // The merge request must be recorded before the first userEvents request.
        assertTrue(host.backend.requests.indexOfFirst { it.path.endsWith("visitors/merge") } <
            host.backend.requests.indexOfFirst { it.path.endsWith("userEvents") })
        assertEquals(UserState.MERGED, api.getCurrentUserState())
        assertTrue(UserState.MERGED in states)
        // With the host's default configs, the cuid is typed as externalId.
        assertEquals("externalId", SharedPrefsHelper.read("CUID_IDENTIFIER_TYPE", ""))
    }

    @Test
    fun theMergeIdentifierTypeFollowsTheCuid() = HydraTestHost { configs = emptyMap() }.use { host ->
        host.visitor().pushUserSignup("+4912345")

        host.awaitBackend { host.merges().isNotEmpty() }
        assertEquals(listOf("mobile" to "+4912345"), host.merges().single().identifiers())
    }

    @Test
    fun aFailedMergeIsRetriedByTheWorkerWithTheSameIdentifiers() = HydraTestHost { failingMergeRequests = 1 }.use { host ->
        host.visitor().pushUserSignin("user-2", phone = "+4911111")
        // failingMergeRequests = 1 makes this first merge fail.
        host.awaitBackend { received("visitors/merge").isNotEmpty() }

        // The job the scheduler enqueued, run as WorkManager runs it.
        val parameters = host.workParameters(MergeRetryWorker.WORK_NAME)
        assertEquals(ListenableWorker.Result.success(), runBlocking { MergeRetryWorker(host.app, parameters).doWork() })

        assertTrue(host.backend.visitors.values.single().mergedInto != null)
        // The destructuring needs two merge bodies: the failed one and the retry.
        val (failed, retried) = host.merges()
        assertEquals(failed.identifiers(), retried.identifiers())
        // The retry must resend the same visitor block, not only the same identifiers.
        assertEquals(failed.getAsJsonObject("visitor"), retried.getAsJsonObject("visitor"))
    }

    @Test
    fun profileUpdatesGoToTheVisitorProfileOrAsUserEvents() = HydraTestHost().use { host ->
        val api = host.visitor()
        // Without a cuid, the update goes to the visitor profile as a PUT on sdk/v2/visitors,
        // under extendedFields.
        api.pushUserUpdate("", firstName = "Grace")
        host.awaitBackend { received("sdk/v2/visitors").any { it.method == "PUT" } }
        val visitor = host.backend.visitors.values.single()
        assertEquals("Grace", visitor.profile.getAsJsonObject("extendedFields").get("firstName").asString)

        api.pushUserSignin("user-3")
        // Once signed in, a PROFILE update is expected as exactly one user_update event.
        api.pushUserUpdate("user-3", lastName = "Hopper", updateType = UserUpdateType.PROFILE)
        host.awaitBackend { events.count { it.second.get("name").asString == "user_update" } == 1 }
    }

    @Test
    fun thePushPartsAutomaticUpdatesReachTheVisitorOrTheUser() = HydraTestHost().use { host ->
        val api = host.visitor()
        val analytics = api.coreState.analyticManager!!
        // pushOpted = false reaches the visitor's extendedFields as consent "no".
        analytics.pushUserAutoUpdate(pushOpted = false, updateType = UserUpdateType.PUSH_OPTED)
        host.awaitBackend { visitors.values.single().profile.getAsJsonObject("extendedFields") != null }
        assertEquals("no", host.backend.visitors.values.single().profile.getAsJsonObject("extendedFields").get("consent").asString)

        api.pushUserSignin("user-7")
        host.awaitBackend { visitors.values.single().mergedInto != null }
        // After the merge, the same call is expected as a user_update event carrying push_opted.
        analytics.pushUserAutoUpdate(pushOpted = true, updateType = UserUpdateType.FCM_TOKEN)
        host.awaitBackend { host.userEvents().any { it.get("name").asString == "user_update" } }
        val update = host.userEvents().first { it.get("name").asString == "user_update" }.getAsJsonObject("attributes")
        assertTrue(update.get("push_opted").asBoolean)
    }

    @Test
    fun preferencesAreStoredAndSentWithACuid() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        assertEquals(UserState.LEGACY_REGISTERED, host.initialize())
        val api = HydraAPI.getDefaultInstance(host.app)!!
        api.pushUserSignin("user-4")
        // The preferences are stored as the strings "false" and "true", as checked below.
        api.passUserPreferences("user-4", UserPreferences(promPushOpted = false, transPushOpted = true))

        host.awaitBackend { events.any { it.second.get("name").asString == "user_update" } }
        assertEquals("false", SharedPrefsHelper.read("PROM_PUSH_OPTED", ""))
        assertEquals("true", SharedPrefsHelper.read("TRANS_PUSH_OPTED", ""))
    }

    @Test
    fun signOutSendsItsEventWipesPrefsButPushAndStartsANewVisitor() = HydraTestHost().use { host ->
        val api = host.visitor()
        // The push token and permission are written before sign-in; the test expects sign-out to
        // keep both.
        SharedPrefsHelper.write("PUSH_TOKEN", "fcm-token-1")
        SharedPrefsHelper.write("PUSH_PERMISSION_GRANTED", true)
        api.pushUserSignin("user-5")
        host.awaitBackend { visitors.values.any { it.mergedInto != null } }

        api.pushUserSignOut("user-5")

        // A second visitor at the backend shows that sign-out started a new visitor.
        host.awaitBackend { visitors.size == 2 && host.userEvents().any { it.get("name").asString == "user_signout" } }
        host.awaitQueue { api.getCurrentUserState() == UserState.VISITOR && states.last() == UserState.VISITOR }
        // distinct() folds repeated callbacks, leaving the order of the three states.
        assertEquals(listOf(UserState.MERGED, UserState.SIGNED_OUT, UserState.VISITOR), states.distinct())
        assertEquals("fcm-token-1", SharedPrefsHelper.read("PUSH_TOKEN", ""))
        assertTrue(SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED", false))
        assertEquals("", SharedPrefsHelper.read("CUID", ""))
    }

    @Test
    fun contextSettersReachTheSystemData() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        assertEquals(UserState.LEGACY_REGISTERED, host.initialize())
        val api = HydraAPI.getDefaultInstance(host.app)!!
        api.setCountry("Germany")
        api.setCity("Berlin")
        api.setCountryCode("DE")
        api.pushUserSignin("user-6")

        host.awaitBackend { events.isNotEmpty() }
        // The first legacy batch carries the context in system_data.
        val systemData = JSONObject(host.backend.received("mapp/events").first().body).getJSONObject("system_data")
        assertEquals(listOf("Germany", "Berlin", "DE"), listOf("country", "city", "country_code").map(systemData::getString))

        // No wait follows, so the test expects the in-app config to change before the call
        // returns.
        api.updateInAppConfig(InAppConfig(defaultImage = 7))
        assertEquals(7, HydraAPI.defaultConfig!!.inAppConfig!!.defaultImage)
    }

    @Test
    fun remoteConfigReKeysTheInstance() = HydraTestHost().use { host ->
        assertFalse(HydraAPI.updateRemoteConfig("org-1", "acc-2"))
        val api = host.visitor()

        // With an instance, the call re-keys it to acc-2 and returns true.
        assertTrue(HydraAPI.updateRemoteConfig("org-1", "acc-2", baseURL = host.backend.baseUrl))

        assertEquals(setOf("acc-2"), HydraAPI.getAllInstances()!!.keys)
        assertEquals("acc-2", api.coreState.config!!.accountId)
        // The old account's authorization is cleared, so the next send must authorize again.
        assertNull(api.coreState.networkManager!!.authorization)
        // The visitor's events authorize again under the new account, and arrive.
        api.pushUserSignin("user-1")
        host.awaitBackend { events.any { it.second.get("name").asString == "user_signin" } }
    }
}
