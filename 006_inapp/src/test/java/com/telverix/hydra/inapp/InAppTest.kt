package com.telverix.hydra.inapp

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.android.sdk.InAppConfig
import com.telverix.hydra.android.sdk.openedAtOnce
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.example.ExampleActivity
import com.telverix.hydra.firebase.deliver
import com.telverix.hydra.firebase.dlr
import com.telverix.hydra.firebase.pushUser
import com.telverix.hydra.firebase.reported
import com.telverix.hydra.inapp.database.db.InAppRoomDB
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.internal.InAppUIInstanceProvider
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import com.telverix.hydra.inapp.listener.OnMessageClickListener
import com.telverix.hydra.inapp.listener.SelfHandledInAppMessageListener
import com.telverix.hydra.inapp.repository.model.CTA
import com.telverix.hydra.inapp.utils.HydraInAppUIHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

private val shop = mapOf("actionText" to "Shop", "type" to "EXTERNAL_URL", "action" to "https://shop.example/sale")

/** An in-app campaign as the server sends it in a push. */
fun inAppCampaign(
    scope: String, template: String = "POPUP", trigger: String? = null, ctas: List<Map<String, String>> = listOf(shop),
    image: String? = null, message: String = "Half price today", selection: String = "SingleSelection",
    attributes: Map<String, String> = emptyMap()
) = mapOf(
    "type" to "INAPP", "scope" to scope, "campaignId" to "c-$scope", "cuid" to "user-1", "priority" to "TRANS",
    "body" to JSONObject(mapOf("type" to template, "title" to "Sale", "message" to message, "ctas" to ctas, "image" to image,
        "feedbackOptions" to mapOf("options" to listOf("Price", "Choice", "Delivery"), "selectionType" to selection))).toString()
) + (trigger?.let { mapOf("trigger" to JSONObject(mapOf("eventName" to it, "attributes" to attributes)).toString()) } ?: emptyMap())

/** The in-app overlay on the activity, once the main thread has added it. */
fun HydraTestHost.overlay(activity: Activity): View? {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.window.decorView.findViewById(R.id.inapp_message)
}

@RunWith(RobolectricTestRunner::class)
class InAppTest {

    /**
     * The in-app part keeps its controller, database, listeners and overlay flag for the process,
     * and other tests' activities make a controller with their SDK's reporter: start anew.
     */
    @Before
    @After
    fun forget() {
        // Work the test's last answers started (its reports re-enter the trigger check) ends first.
        Thread.sleep(500)
        InAppUIInstanceProvider::class.java.getDeclaredField("caches").apply { isAccessible = true }.let { (it.get(InAppUIInstanceProvider) as MutableMap<*, *>).clear() }
        InAppProvider::class.java.declaredFields.filter { it.name != "INSTANCE" }.forEach { it.isAccessible = true; it.set(InAppProvider, null) }
        InAppRoomDB.getDatabase(RuntimeEnvironment.getApplication()).close()
        InAppRoomDB::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        InAppModuleManager.updateInAppVisibility(false)
    }

    private fun HydraTestHost.stored() = runBlocking { InAppRoomDB.getDatabase(app).campaignDoa().getAllCampaigns(100) }.map { it!!.scope }

    /** Lets the pause that follows a dismissal run out, and its look for a next campaign finish. */
    private fun pauseEnds() {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        Thread.sleep(300)
    }

    @Test
    fun aPushedCampaignIsShownOnTheActivityAndItsButtonOpensTheLink() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val screen = host.startActivity(ExampleActivity::class.java).get()

        host.deliver(inAppCampaign("in-1"))

        host.awaitQueue { overlay(screen) != null }
        val overlay = host.overlay(screen)!!
        assertEquals("Sale", overlay.findViewById<TextView>(R.id.title).text.toString())
        host.awaitQueue { stored().isEmpty() }
        // A legacy flush still running ends first: an event queued as a flush ends waits for the next one.
        Thread.sleep(500)
        // A second display request that picked the campaign before its deletion waits on the main
        // thread; it runs now and is refused while the campaign shows, not after the click.
        assertEquals(overlay, host.overlay(screen))

        overlay.findViewById<Button>(R.id.cta).performClick()

        assertEquals("https://shop.example/sale", shadowOf(screen).nextStartedActivity.dataString)
        assertNull(host.overlay(screen))
        host.awaitQueue { dlr("Inapp_message_shown").isNotEmpty() && dlr("Inapp_message_clicked").isNotEmpty() }
        assertEquals("Shop", host.dlr("Inapp_message_clicked").single().second.getAsJsonObject("attributes").get("button_id").asString)
    }

    @Test
    fun aCustomCampaignWaitsForItsEventAndLogoutEmptiesTheStore() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val hydra = host.pushUser()
        val screen = host.startActivity(ExampleActivity::class.java).get()
        host.deliver(inAppCampaign("on-purchase", trigger = "purchase", attributes = mapOf("category" to "shoes")))
        host.deliver(inAppCampaign("on-other", trigger = "other"))
        host.awaitQueue { stored().size == 2 }
        assertEquals(null, host.overlay(screen))

        // The event without the campaign's attribute value leaves it stored.
        hydra.pushEvent("purchase", mapOf("category" to "books"))
        // Its trigger check runs once the event is queued (its send may wait for a flush still running).
        Thread.sleep(1000)
        assertEquals(null, host.overlay(screen))
        hydra.pushEvent("purchase", mapOf("category" to "shoes", "size" to 42))

        host.awaitQueue { overlay(screen) != null }
        // Its dismissal is sent after it: a shown report queued as a flush ends waits for the next event.
        host.overlay(screen)!!.findViewById<View>(R.id.close).performClick()
        host.awaitQueue { reported("Inapp_message_shown") == listOf("on-purchase") }

        hydra.pushUserSignOut("user-1")
        host.awaitQueue { stored().isEmpty() }
        host.awaitBackend { events.any { it.second.get("name").asString == "user_signout" } }
    }

    @Test
    fun aCustomCampaignShowsOnItsEventInTheVisitorFlowToo() = HydraTestHost().use { host ->
        assertEquals(UserState.VISITOR, host.initialize())
        val hydra = HydraAPI.getDefaultInstance(host.app)!!.apply { pushUserSignin("user-1") }
        host.awaitQueue { hydra.getCurrentUserState() == UserState.MERGED }
        val screen = host.startActivity(ExampleActivity::class.java).get()
        host.deliver(inAppCampaign("on-wish", trigger = "wishlist_opened"))
        host.awaitQueue { stored().size == 1 }

        hydra.pushEvent("wishlist_opened")

        host.awaitQueue { overlay(screen) != null }
        host.awaitQueue { stored().isEmpty() }
    }

    @Test
    fun eachTemplateIsDrawnAndAnsweredWithItsReport() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val screen = host.startActivity(ExampleActivity::class.java).get()
        host.backend.media["card.png"] = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val image = host.backend.baseUrl.replace("/hydra/", "/media/") + "card.png"
        fun show(scope: String, template: String, ctas: List<Map<String, String>> = listOf(shop), image: String? = null,
                 message: String = "Half price today", selection: String = "SingleSelection"): View {
            host.deliver(inAppCampaign(scope, template, ctas = ctas, image = image, message = message, selection = selection))
            host.awaitQueue(message = "$scope was not shown") { overlay(screen) != null && scope !in stored() }
            // As in the first test: a second display request of the campaign is refused while it shows.
            Thread.sleep(300)
            return host.overlay(screen)!!
        }

        // Popups with an image, alone or with text; a header and a footer: closed with the cross.
        for ((scope, template, text) in listOf(Triple("image", "POPUP", ""), Triple("both", "POPUP", "Half price"),
                Triple("header", "HEADER", "Half price"), Triple("footer", "FOOTER", "Half price"))) {
            val view = show(scope, template, image = image, message = text)
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.imageView).visibility)
            view.findViewById<View>(R.id.close).performClick()
            pauseEnds()
        }
        host.awaitQueue { reported("Inapp_message_dismissed") == listOf("image", "both", "header", "footer") }

        // Full screen: the back key is an automatic close; a card tap goes to the app's listener first.
        show("back", "FULLSCREEN").dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(host.overlay(screen))
        pauseEnds()
        val heard = mutableListOf<String?>()
        HydraInAppUIHelper.getInstance().registerOnMessageClickListener(object : OnMessageClickListener {
            override fun onMessageClick(context: Context, cta: CTA): Boolean { heard += cta.action; return true }
        })
        show("card", "FULLSCREEN").findViewById<View>(R.id.container).performClick()
        assertEquals(listOf("https://shop.example/sale"), heard)
        assertNull(shadowOf(screen).nextStartedActivity)
        pauseEnds()

        // Star rating and multiple-choice feedback send what was chosen.
        val rating = show("stars", "RATING", listOf(mapOf("actionText" to "Rate", "type" to "RATING", "action" to "")))
        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rating.findViewById<Button>(R.id.cta).performClick()
        pauseEnds()
        val feedback = show("survey", "FEEDBACK", listOf(mapOf("actionText" to "Send", "type" to "FEEDBACK", "action" to "")),
            selection = "MultipleSelection")
        val boxes = feedback.findViewById<LinearLayout>(R.id.check_box_group)
        assertEquals(listOf("Price", "Choice", "Delivery"), (0 until boxes.childCount).map { (boxes.getChildAt(it) as CheckBox).text.toString() })
        listOf(0, 2, 1, 1).forEach { (boxes.getChildAt(it) as CheckBox).performClick() }
        feedback.findViewById<Button>(R.id.cta).performClick()
        pauseEnds()

        // App rating: "Later" closes; "Rate" asks Play's review flow, which has no Play Store here.
        val appRating = listOf(mapOf("actionText" to "Rate", "type" to "APPRATING", "action" to ""),
            mapOf("actionText" to "Later", "type" to "DISMISS", "action" to ""))
        show("later", "APPRATING", appRating).findViewById<Button>(R.id.negativeCTA).performClick()
        assertNull(host.overlay(screen))
        pauseEnds()
        show("rate", "APPRATING", appRating).findViewById<Button>(R.id.cta).performClick()
        assertNull(host.overlay(screen))

        host.awaitQueue { events("Inapp_message_closed").map { it.first }.toSet() == setOf("back", "later", "rate") }
        assertEquals(listOf("4"), host.events("Inapp_message_rating").map { it.second })
        assertEquals(listOf("[0,2]"), host.events("Inapp_message_feedback").map { it.second })
        assertEquals(listOf("card"), host.reported("Inapp_message_clicked"))
        assertTrue(host.stored().isEmpty())
    }

    /** The behaviour events of [name], each with its scope and its answer. */
    private fun HydraTestHost.events(name: String) = dlr(name).map {
        val attributes = it.second.getAsJsonObject("attributes")
        attributes.get("scope").asString to (attributes.get("rating") ?: attributes.get("feedbackOptionIds"))?.toString()
    }

    @Test
    fun anAppLaunchCampaignWaitsForTheForegroundAndThePauseHoldsTheNext() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        host.deliver(inAppCampaign("broken").plus("priority" to "URGENT"))
        host.deliver(inAppCampaign("launch", trigger = "APP_LAUNCH"))
        host.awaitQueue { stored() == listOf("launch") }
        assertTrue("a malformed campaign is dropped", "broken" !in host.stored())

        // The app comes to the foreground: its app-launch campaign shows.
        val controller = host.startActivity(ExampleActivity::class.java)
        val screen = controller.get()
        host.awaitQueue { overlay(screen) != null }
        host.overlay(screen)!!.findViewById<View>(R.id.close).performClick()
        assertNull(host.overlay(screen))
        host.awaitQueue { reported("Inapp_message_shown") == listOf("launch") }

        // A campaign that comes during the pause after a dismissal waits for its end.
        host.deliver(inAppCampaign("first"))
        host.awaitQueue { stored() == listOf("first") }
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertNull(host.overlay(screen))
        pauseEnds()
        host.awaitQueue { overlay(screen) != null }
        host.overlay(screen)!!.findViewById<View>(R.id.close).performClick()
        assertNull(host.overlay(screen))
        host.awaitQueue { reported("Inapp_message_shown") == listOf("launch", "first") }

        // Going to the background ends the pause: back in the foreground, the next shows at once.
        host.deliver(inAppCampaign("second"))
        host.awaitQueue { stored() == listOf("second") }
        Thread.sleep(300)
        assertNull(host.overlay(screen))
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        controller.restart().resume()
        host.awaitQueue { overlay(screen) != null }
        host.overlay(screen)!!.findViewById<View>(R.id.close).performClick()
        host.awaitQueue { reported("Inapp_message_shown") == listOf("launch", "first", "second") }
    }

    @Test
    fun anAppThatDrawsItsOwnMessagesGetsThemAndReportsThem() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser(host.config { inAppConfig(InAppConfig(0, isSelfHandledInAppMessageEnabled = true)) })
        val given = mutableListOf<CampaignPayload>()
        var draws = true
        HydraInAppUIHelper.getInstance().registerSelfHandledInAppMessageListener(object : SelfHandledInAppMessageListener {
            override suspend fun handleInAppMessage(message: CampaignPayload): Boolean { given += message; return draws }
        })
        val screen = host.startActivity(ExampleActivity::class.java).get()

        host.deliver(inAppCampaign("own"))
        host.awaitQueue { overlay(screen) == null && given.isNotEmpty() }
        // The app is asked each time the SDK looks for a campaign to show, until it reports it shown.
        val message = given.first()
        assertEquals(setOf("own"), given.map { it.scope }.toSet())
        assertEquals("Half price today", message.message["text"])
        assertEquals(listOf("own"), host.stored())

        val ui = HydraInAppUIHelper.getInstance()
        ui.reportInAppMessageShown(host.app, message)
        ui.reportInAppMessageIsClicked(host.app, message)
        ui.reportInAppMessageRating(host.app, message, 5)
        ui.reportInAppMessageFeedback(host.app, message, listOf(1))
        ui.reportInAppMessageDismissed(host.app, message)
        host.awaitQueue { stored().isEmpty() }
        for (name in listOf("Inapp_message_shown", "Inapp_message_clicked", "Inapp_message_dismissed", "Inapp_message_rating", "Inapp_message_feedback")) {
            host.awaitQueue(message = "$name was not reported") { backend.events.any { it.second.get("name").asString == name } }
        }
        pauseEnds()

        // An app that declines gets the SDK's drawing, as fallback is allowed.
        draws = false
        host.deliver(inAppCampaign("declined"))
        host.awaitQueue { overlay(screen) != null }
        assertEquals("declined", given.last().scope)
    }

    @Test
    fun theCampaignStoreIsOpenedOnceAndItsUpgradeKeepsEachRowReadable() {
        val app = RuntimeEnvironment.getApplication()
        // A store of version 1, as an older SDK left it: one campaign with no title.
        app.deleteDatabase("inapp_db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("inapp_db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE `CampaignPayload` (`scope` TEXT NOT NULL, `campaign_id` TEXT, `cuid` TEXT, `sender_id` TEXT, " +
                "`title` TEXT, `message` TEXT NOT NULL, `image` TEXT, `campaign_type` TEXT NOT NULL, `event_attributes` TEXT, " +
                "`action_button` TEXT, `negative_action_button` TEXT NOT NULL, `template_type` TEXT NOT NULL, " +
                "`phone_background_color` TEXT NOT NULL, `layout_background_color` TEXT NOT NULL, `feedback_type` TEXT, " +
                "`feedback_options` TEXT, `selected_color` TEXT, `unselected_color` TEXT, `created_at` TEXT NOT NULL, PRIMARY KEY(`scope`))")
            db.execSQL("INSERT INTO CampaignPayload (scope, message, image, campaign_type, negative_action_button, template_type, " +
                "phone_background_color, layout_background_color, created_at) VALUES ('old-1', '{\"text\":\"Hi\"}', " +
                "'https://shop.example/a.png', 'INSTANT', '{}', 'POPUP', '#FFFFFF', '#000000', '1')")
            db.version = 1
        }

        // Parts of the SDK that ask for the store at the same moment get the same one.
        assertEquals(1, openedAtOnce { InAppRoomDB.getDatabase(app) }.size)

        val campaign = runBlocking { InAppRoomDB.getDatabase(app).campaignDoa().getAllCampaigns(10) }.single()!!
        assertNull(campaign.title)
        assertEquals(mapOf("text" to "Hi"), campaign.message)
        assertEquals("https://shop.example/a.png", campaign.image?.value)
    }
}
