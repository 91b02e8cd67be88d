/*
 * Tests the Firebase push path through HydraFirebaseMessagingService: new tokens, Hydra pushes and
 * pushes from other senders. The top-level helpers set up a legacy user signed in as user-1 with
 * the notification permission. They also build the data a Hydra push carries and hand it to a
 * freshly created service. Others read the posted notifications and the delivery reports (dlr) the
 * backend received. The class records listener calls in `heard`. After each test it clears the
 * static listener lists and FcmInstanceProvider's controller cache, which outlive each host.
 */
package com.telverix.hydra.firebase

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.firebase.listener.FcmListener
import com.telverix.hydra.firebase.listener.NonHydraPushListener
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.listener.TokenAvailableListener
import com.telverix.hydra.pushbase.model.PushService
import com.telverix.hydra.pushbase.model.Token
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A legacy user signed in as "user-1", with the notification permission granted. */
fun HydraTestHost.pushUser(config: HydraConfig = config()): HydraAPI {
    // The permission is granted before initialize, so the SDK can post notifications.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(UserState.LEGACY_REGISTERED, initialize(config))
    // user-1 matches the "cuid" in hydraPush's data.
    return HydraAPI.getDefaultInstance(app)!!.apply { pushUserSignin("user-1") }
}

/**
 * Takes the notification permission away. Robolectric's package manager grants the app's own
 * package every permission it asks for, so the package is removed, as if it answered for another.
 */
fun HydraTestHost.withholdNotifications() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.packageManager).deletePackage(app.packageName)
}

/** A Hydra push's data as the server sends it through FCM. */
fun hydraPush(scope: String = "s-1", message: String = "Hello there", extra: Map<String, String> = emptyMap()) = mapOf(
    "accountId" to "acc-1", "messageId" to "m-$scope", "gateway" to "fcm", "campaignId" to "c-1",
    "cuid" to "user-1", "scope" to scope,
    "body" to JSONObject(mapOf("title" to "Hi", "message" to message,
        "cta" to mapOf("actionText" to "Open", "type" to "EXTERNAL_URL", "action" to "https://shop.example/sale"))).toString(),
    "expandableDetails" to JSONObject(mapOf("message" to "The long text", "style" to "BIG_TEXT",
        "ctas" to listOf(mapOf("actionText" to "Later", "type" to "DEEP_LINK", "action" to "example://later")))).toString()
) + extra

/** Hands the data to the SDK's messaging service, as Firebase does. */
fun HydraTestHost.deliver(data: Map<String, String>) =
    Robolectric.buildService(HydraFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("fcm-${data["scope"]}").setData(data).build())

/**
 * A snapshot of the notifications currently active in the shadow NotificationManager.
 */
val HydraTestHost.notifications get() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()

/**
 * Returns the whole (path, body) pairs of events with this name.
 */
fun HydraTestHost.dlr(name: String) = backend.events.filter { it.second.get("name").asString == name }

/** Reports of [name] at the stand-in, by the scope they name. */
fun HydraTestHost.reported(name: String) = dlr(name).map { it.second.getAsJsonObject("attributes").get("scope").asString }

@RunWith(RobolectricTestRunner::class)
class FirebasePushTest {

    private val heard = mutableListOf<String>()
    /**
     * Appends received and shown calls in the order they arrive.
     */
    private val listener = object : HydraPushNotificationListener {
        override fun onNotificationReceived(context: Context, payload: NotificationPayload) { heard += "received ${payload.scope}" }
        override fun onNotificationShown(context: Context, payload: NotificationPayload) { heard += "shown ${payload.scope}" }
    }

    @After
    fun forget() {
        // These registries are static, so without clearing, registrations would carry over into
        // the next test.
        HydraPushBaseManager.listeners.clear()
        FcmListener.tokenListeners.clear()
        FcmListener.nonHydraPushListener.clear()
        FcmInstanceProvider.controllerCache.clear()
    }

    @Test
    fun aNewTokenIsStoredToldAndSentOncePerChange() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val tokens = mutableListOf<Token>()
        HydraFirebaseAPI.getInstance().addTokenListener(object : TokenAvailableListener {
            override fun onTokenAvailable(token: Token) { tokens += token }
        })
        val service = Robolectric.buildService(HydraFirebaseMessagingService::class.java).create().get()

        // The same token twice; the two expected user_update events count token-1 once.
        service.onNewToken("token-1")
        service.onNewToken("token-1")
        // A token passed through the API, not the service; it becomes the stored PUSH_TOKEN.
        HydraFirebaseAPI.getInstance().passPushToken(host.app, "token-2")

        host.awaitBackend { events.count { it.second.get("name").asString == "user_update" } == 2 }
        assertEquals("token-2", SharedPrefsHelper.read("PUSH_TOKEN", ""))
        // Runs what was posted to the main looper, where the token listener is called.
        shadowOf(Looper.getMainLooper()).idle()
        // Listeners hear token-1 once per onNewToken call but do not hear token-2 from
        // passPushToken.
        assertEquals(listOf(Token("token-1", PushService.FCM), Token("token-1", PushService.FCM)), tokens)
    }

    @Test
    fun aHydraPushIsReportedStoredAndShown() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        com.telverix.hydra.pushbase.HydraPushApi.getInstance().registerPushNotificationListener(listener)

        host.deliver(hydraPush())

        host.awaitQueue { notifications.isNotEmpty() && dlr("push_notification_view").isNotEmpty() }
        val posted = host.notifications.single()
        // The tag is "hydra_" followed by the push's scope.
        assertEquals("hydra_s-1", posted.tag)
        assertEquals("hydra_default_channel", posted.notification.channelId)
        assertEquals("Hi", posted.notification.extras.getString("android.title"))
        assertEquals("Hello there", posted.notification.extras.getCharSequence("android.text").toString())
        assertEquals("The long text", posted.notification.extras.getCharSequence("android.bigText").toString())
        // Only the expandable details' cta becomes an action button.
        assertEquals(listOf("Later"), posted.notification.actions.map { it.title.toString() })
        assertTrue(posted.notification.deleteIntent != null && posted.notification.contentIntent != null)
        host.awaitBackend { events.any { it.second.get("name").asString == "push_notification_received" } }
        // Looks the message up by scope, cuid and account.
        val inbox = runBlocking { HydraAPI.getDefaultInstance(host.app)!!.coreState.databaseManager!!.doesMessageExistInDatabase("s-1", "user-1", "acc-1") }
        assertTrue(inbox)
        host.awaitQueue { heard.size == 2 }
        // received is expected before shown.
        assertEquals(listOf("received s-1", "shown s-1"), heard)
    }

    @Test
    fun pushesWithoutAMessageRepeatsAndUnpermittedOnesAreReportedNotShown() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // The first s-2 is shown.
        host.deliver(hydraPush(scope = "s-2"))
        host.awaitQueue { notifications.isNotEmpty() }

        // A second push with the same scope is reported as ignored, not shown.
        host.deliver(hydraPush(scope = "s-2"))
        host.awaitQueue { dlr("push_notification_ignored").size == 1 }
        // An empty message is reported as rejected.
        host.deliver(hydraPush(scope = "s-3", message = ""))
        host.awaitQueue { dlr("push_notification_rejected").size == 1 }
        host.withholdNotifications()
        // Without the permission, a rejection is reported only from the background, as the
        // background sends it: through WorkManager.
        shadowOf(host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        host.deliver(hydraPush(scope = "s-4"))

        // The unique work name combines the scope with the report's name.
        host.awaitQueue { WorkManager.getInstance(app).getWorkInfosForUniqueWork("hydra_dlr_immediate_work_s-4_push_notification_rejected").get().isNotEmpty() }
        // s-4's report is only enqueued as work, so the single rejection here is s-3's.
        assertEquals("MESSAGE_NOT_AVAILABLE", host.dlr("push_notification_rejected").single().second.getAsJsonObject("attributes").get("result").asString)
        // Only s-2 was posted.
        assertEquals(listOf("hydra_s-2"), host.notifications.map { it.tag })
    }

    @Test
    fun otherSendersPushesFollowTheListenersThenTheConfig() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val seen = mutableListOf<String>()
        // While null, the listener gives no opinion and the SDK shows "Sale". false then leaves
        // "Own" to the app.
        var answer: Boolean? = null
        HydraFirebaseAPI.getInstance().addNonHydraPushListener(object : NonHydraPushListener {
            override fun onPushReceived(remoteMessage: RemoteMessage) { seen += remoteMessage.data.getValue("title") }
            override fun shouldSDKHandleNonHydraNotification(remoteMessage: RemoteMessage): Boolean? = answer
        })

        host.deliver(mapOf("title" to "Sale", "body" to "Half price"))
        answer = false
        host.deliver(mapOf("title" to "Own", "body" to "The app shows it"))

        // The main looper is drained on each poll, so callbacks posted to it can run.
        host.awaitQueue { shadowOf(Looper.getMainLooper()).idle(); seen.size == 2 }
        assertEquals(listOf("Sale", "Own"), seen)
        val posted = host.notifications.single().notification
        // The push shown for the other sender uses the non-Hydra channel.
        assertEquals("hydra_non_hydra_channel", posted.channelId)
        assertEquals("Sale", posted.extras.getString("android.title"))
    }
}
