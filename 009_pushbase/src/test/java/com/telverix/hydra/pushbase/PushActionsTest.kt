/*
 * Robolectric tests that run Hydra pushes end to end through HydraTestHost. Each test signs a user
 * in with pushUser, delivers a push, and waits on the host's queue until the notification is
 * posted. It then replays the notification's saved content, button or delete intent into the
 * activity or receiver that handles it, and checks the delivery reports (dlr) and events the
 * backend received. Listeners registered through HydraPushApi are stored in HydraPushBaseManager's
 * shared lists, and forget empties those lists after every test.
 */
package com.telverix.hydra.pushbase

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.android.sdk.NotificationConfig
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.firebase.deliver
import com.telverix.hydra.firebase.dlr
import com.telverix.hydra.firebase.hydraPush
import com.telverix.hydra.firebase.notifications
import com.telverix.hydra.firebase.withholdNotifications
import com.telverix.hydra.firebase.pushUser
import com.telverix.hydra.firebase.reported
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.dlr.DLRWorker
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.listener.NotificationPermissionListener
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.permissions.PermissionActivity
import com.telverix.hydra.pushbase.video.VideoTemplateActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PushActionsTest {

    /**
     * Listeners append what they were told here, and tests compare it in order. JUnit creates a
     * new test instance per method, so the list starts empty each time.
     */
    private val heard = mutableListOf<String>()

    /**
     * Runs after every test because HydraPushBaseManager's lists are shared by all tests. A
     * leftover click listener that returns true would keep later tests from opening links, and a
     * leftover permission listener would add extra answers.
     */
    @After
    fun forget() {
        HydraPushBaseManager.listeners.clear()
        HydraPushBaseManager.permissionListeners.clear()
    }

    /**
     * Posted notifications are tagged "hydra_" plus the push scope. single throws when there is no
     * match or more than one, so this also asserts that exactly one is shown.
     */
    private fun HydraTestHost.shown(scope: String) = notifications.single { it.tag == "hydra_$scope" }.notification

    @Test
    fun aTapOrAButtonReportsTheClickOpensItsLinkAndRemovesTheNotification() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // expandableDetails is passed as a JSON string. The CTA list order becomes the button
        // order, as the assertion below checks.
        host.deliver(hydraPush(extra = mapOf("expandableDetails" to JSONObject(mapOf("message" to "More", "style" to "BIG_TEXT",
            "ctas" to listOf(mapOf("actionText" to "Later", "type" to "DEEP_LINK", "action" to "example://later"),
                mapOf("actionText" to "Now", "type" to "EXTERNAL_URL", "action" to "https://shop.example/now")))).toString())))
        // Posting happens asynchronously, so the test polls the host's queue until the drawer has
        // an entry.
        host.awaitQueue { notifications.isNotEmpty() }
        val posted = host.shown("s-1")
        // Each button carries its own CTA.
        assertEquals(listOf("example://later", "https://shop.example/now"), posted.actions.map {
            // Each button's PendingIntent saves an intent that carries its CTA as a parcelable
            // under "HYDRA_NOTIFICATION_ACTION".
            shadowOf(it.actionIntent).savedIntent.getParcelableExtra<CTA>("HYDRA_NOTIFICATION_ACTION")!!.action
        })

        // The body tap replays the content intent into PushActionActivity. It opens a URL that is
        // neither CTA link, so that URL comes from the push hydraPush builds.
        host.startActivity(PushActionActivity::class.java, shadowOf(posted.contentIntent).savedIntent)

        // With no listener registered, the SDK itself starts an ACTION_VIEW for the link and
        // cancels the notification.
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://shop.example/sale", opened.dataString)
        assertTrue(host.notifications.isEmpty())
        // The click report is sent asynchronously after the activity has handled the tap.
        host.awaitQueue { dlr("push_notification_click").isNotEmpty() }

        // A listener that handles the click keeps the SDK from opening anything.
        HydraPushApi.getInstance().registerPushNotificationListener(object : HydraPushNotificationListener {
            // Returning true marks the click as handled by the app.
            override fun onNotificationClick(context: Context, payload: NotificationPayload, cta: CTA?): Boolean {
                heard += "clicked ${cta?.actionText}"
                return true
            }
        })
        host.deliver(hydraPush(scope = "s-2"))
        host.awaitQueue { notifications.isNotEmpty() }
        // This taps the first button of the default push. The assertion shows that button's CTA
        // text is "Later".
        host.startActivity(PushActionActivity::class.java, shadowOf(host.shown("s-2").actions[0].actionIntent).savedIntent)
        assertEquals(listOf("clicked Later"), heard)
        // Nothing was started, yet the click is still reported, which brings the total to two.
        assertNull(shadowOf(host.app).nextStartedActivity)
        host.awaitQueue { dlr("push_notification_click").size == 2 }
    }

    @Test
    fun aDismissalIsReportedAndAVideoPushOpensItsPlayer() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // This listener stays registered for the rest of the test and records each dismissal with
        // its scope.
        HydraPushApi.getInstance().registerPushNotificationListener(object : HydraPushNotificationListener {
            override fun onNotificationDismissed(context: Context, payload: NotificationPayload) { heard += "dismissed ${payload.scope}" }
        })
        host.deliver(hydraPush())
        host.awaitQueue { notifications.isNotEmpty() }

        // Swiping a notification away fires its delete intent, so the test hands that intent
        // straight to HydraPushReceiver.
        HydraPushReceiver().onReceive(host.app, shadowOf(host.shown("s-1").deleteIntent).savedIntent)

        assertEquals(listOf("dismissed s-1"), heard)
        host.awaitQueue { dlr("push_notification_close").isNotEmpty() }

        // The clip is served by the test backend, so the URL is reachable from the SDK.
        val video = "${host.backend.baseUrl}media/clip.mp4"
        // A VIDEO-style push with one VIDEO media item and no buttons. Posting it is given a
        // 30-second wait, longer than the other checks here.
        host.deliver(hydraPush(scope = "s-video", extra = mapOf("expandableDetails" to JSONObject(mapOf("message" to "Watch", "style" to "VIDEO",
            "ctas" to emptyList<Any>(), "media" to listOf(mapOf("url" to video, "text" to "Clip", "type" to "VIDEO")))).toString())))
        host.awaitQueue(seconds = 30) { notifications.any { it.tag == "hydra_s-video" } }
        val tap = shadowOf(host.shown("s-video").contentIntent).savedIntent
        // The content intent of a video push targets VideoTemplateActivity rather than
        // PushActionActivity.
        assertEquals(VideoTemplateActivity::class.java.name, tap.component!!.className)
        val player = host.startActivity(VideoTemplateActivity::class.java, tap).get()
        // The player's first content child is a VideoView, and it must be loaded with the media
        // URL from the push.
        val view = player.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(video, shadowOf(view as android.widget.VideoView).videoURIString)
        // Opening the player counts as a click and removes the notification.
        host.awaitQueue { dlr("push_notification_click").isNotEmpty() && notifications.none { it.tag == "hydra_s-video" } }
    }

    @Test
    fun aNewPushReplacesTheLastOneUnlessSeveralMayShow() {
        // Both runs share this test's app, its drawer and its inbox, so each has its own scopes.
        for (several in listOf(false, true)) HydraTestHost { visitorTrackingEnabled = false }.use { host ->
            host.pushUser(host.config { notificationConfig(NotificationConfig(android.R.drawable.ic_dialog_info, 0, several)) })
            host.deliver(hydraPush(scope = "$several-1"))
            host.awaitQueue { notifications.any { it.tag == "hydra_$several-1" } }
            host.deliver(hydraPush(scope = "$several-2"))
            host.awaitQueue { notifications.any { it.tag == "hydra_$several-2" } }

            val shown = host.notifications.filter { it.tag.startsWith("hydra_$several") }
            // For example, with several = false only "hydra_false-2" remains after the second
            // push. With true, "hydra_true-1" and "hydra_true-2" are both shown.
            assertEquals(if (several) listOf("hydra_$several-1", "hydra_$several-2") else listOf("hydra_$several-2"), shown.map { it.tag }.sorted())
            // The notifications that are shown must not share an id.
            assertEquals(shown.size, shown.map { it.id }.toSet().size)
        }
    }

    @Test
    fun missedPushesArePulledOnAppOpen() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // The stored push token selects which held messages the backend returns on a pull.
        SharedPrefsHelper.write("PUSH_TOKEN", "token-9")
        // Two messages for this device are held with timestamps one second old, each typed as a
        // PUSH.
        for (scope in listOf("s-pull", "s-pull2")) host.backend.heldMessages += Triple("token-9", System.currentTimeMillis() - 1000, hydraPush(scope = scope) + ("type" to "PUSH"))
        // A message held for another token must not be shown; the assertions below list only the
        // two s-pull scopes.
        host.backend.heldMessages += Triple("token-other", System.currentTimeMillis() - 1000, hydraPush(scope = "s-else") + ("type" to "PUSH"))

        // Starting any activity makes the app count as opened, which triggers the pull.
        host.startActivity(android.app.Activity::class.java)

        // Both held messages are processed at once, each with its own payload: each shown and reported once.
        host.awaitQueue { dlr("push_notification_view").size == 2 }
        assertEquals(listOf("s-pull", "s-pull2"), host.reported("push_notification_view").sorted())
        assertEquals(listOf("s-pull", "s-pull2"), host.reported("push_notification_received").sorted())
        // Reports for pulled pushes carry the word "pull" somewhere in their body.
        assertTrue(host.dlr("push_notification_view").all { it.second.toString().contains("\"pull\"") })
        // A successful pull records a sync time greater than zero.
        assertTrue(SharedPrefsHelper.read("last_sync_time", 0L) > 0L)

        // A pull the server refuses reaches its caller as an error with the status.
        host.backend.expireTokens()
        var answer = ""
        // The answer has been set by the time runBlocking returns, so it can be checked right
        // away.
        runBlocking {
            HydraAPI.getDefaultInstance(host.app)!!.coreState.networkManager!!.pullNotificationsData("{}", object : ResponseCallback {
                override fun notifySuccess(response: String) { answer = "pulled $response" }
                override fun notifyError(errorCode: Int?, errorMessage: String?) { answer = "error $errorCode" }
            })
        }
        assertEquals("error 401", answer)
    }

    @Test
    fun twoPushesDeliveredBackToBackAreEachShownOnce() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser(host.config { notificationConfig(NotificationConfig(android.R.drawable.ic_dialog_info, 0, true)) })
        // The second push is delivered without waiting for the first one to be posted.
        host.deliver(hydraPush(scope = "burst-1"))
        host.deliver(hydraPush(scope = "burst-2"))

        host.awaitQueue { dlr("push_notification_view").size == 2 }
        assertEquals(listOf("burst-1", "burst-2"), host.reported("push_notification_view").sorted())
        assertEquals(listOf("hydra_burst-1", "hydra_burst-2"), host.notifications.map { it.tag }.sorted())
        // Neither push of the burst was reported as ignored.
        assertTrue(host.dlr("push_notification_ignored").isEmpty())
    }

    @Test
    fun aPushWhoseImageServerStallsIsShownWithoutTheImage() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // The server takes the connection into its backlog and never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { stalled ->
            val body = JSONObject(mapOf("title" to "Hi", "message" to "Look", "image" to "http://127.0.0.1:${stalled.localPort}/a.png"))
            host.deliver(hydraPush(scope = "s-stall", extra = mapOf("body" to body.toString())))

            // The notification must still be posted without the image. The socket is closed only
            // after it appears.
            host.awaitQueue { notifications.any { it.tag == "hydra_s-stall" } }
        }
    }

    @Test
    fun thePermissionActivityAsksTellsAndRecordsTheOptIn() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val answers = mutableListOf<Boolean>()
        // This listener remains registered, so the second request's result reaches it too.
        HydraPushApi.getInstance().requestNotificationPermission(host.app, object : NotificationPermissionListener {
            override fun onPermissionResult(isGranted: Boolean) { answers += isGranted }
        })
        // With the permission held there is no dialog, and the listener hears it is granted.
        Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(host.app).nextStartedActivity).setup().pause().stop().destroy()
        assertEquals(listOf(true), answers)
        HydraPushApi.getInstance().requestNotificationPermission(host.app)
        val controller = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(host.app).nextStartedActivity)
        // The sign-in is sent first: the SDK signs its credential request with the package's signature.
        host.awaitBackend { events.any { it.second.get("name").asString == "user_signin" } }
        host.withholdNotifications()
        val asking = controller.setup().get()
        // The activity asks for POST_NOTIFICATIONS itself, and the request code is reused below.
        val request = shadowOf(asking).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Granting in the shadow first makes the permission appear held when the result callback
        // runs.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertEquals(listOf(true, true), answers)
        assertTrue(asking.isFinishing)
        controller.pause().stop().destroy()
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // After the grant the default channel exists and the opt-in is sent as a user_update with
        // push_opted true.
        assertNotNull(manager.getNotificationChannel("hydra_default_channel"))
        host.awaitBackend { events.any { it.second.get("name").asString == "user_update" && it.second.toString().contains("\"push_opted\":true") } }
    }

    @Test
    fun inTheBackgroundReportsGoThroughWorkManagerAndLogoutCancelsThem() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val api = host.pushUser()
        // With no running processes listed, the app is treated as being in the background, so
        // reports are queued as work instead of being sent.
        shadowOf(host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        host.deliver(hydraPush(scope = "s-bg"))
        host.awaitQueue { notifications.isNotEmpty() }

        // The job run as WorkManager runs it, with the input it stored.
        val parameters = host.workParameters("hydra_dlr_immediate_work_s-bg_push_notification_view")
        assertTrue(host.dlr("push_notification_view").isEmpty())
        // Running the stored job sends the view report, and a periodic sync job stays enqueued.
        assertEquals(ListenableWorker.Result.success(), runBlocking { DLRWorker(host.app, parameters).doWork() })
        host.awaitQueue { dlr("push_notification_view").isNotEmpty() }
        val workManager = WorkManager.getInstance(host.app)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("hydra_dlr_sync_work").get().single().state)

        // Signing out removes the shown notifications and cancels the sync job.
        api.pushUserSignOut("user-1")

        host.awaitQueue { notifications.isEmpty() }
        // The main looper is idled so WorkManager can finish the cancellation before the state is
        // polled.
        shadowOf(Looper.getMainLooper()).idle()
        host.awaitQueue { workManager.getWorkInfosForUniqueWork("hydra_dlr_sync_work").get().single().state == WorkInfo.State.CANCELLED }
    }
}
