package com.telverix.hydra.inapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.example.ExampleActivity
import com.telverix.hydra.firebase.deliver
import com.telverix.hydra.firebase.dlr
import com.telverix.hydra.firebase.pushUser
import com.telverix.hydra.inapp.database.db.InAppRoomDB
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An in-app campaign as the server sends it in a push. */
fun inAppCampaign(scope: String, template: String = "POPUP", trigger: String? = null) = mapOf(
    "type" to "INAPP", "scope" to scope, "campaignId" to "c-$scope", "cuid" to "user-1", "priority" to "TRANS",
    "body" to JSONObject(mapOf("type" to template, "title" to "Sale", "message" to "Half price today",
        "ctas" to listOf(mapOf("actionText" to "Shop", "type" to "EXTERNAL_URL", "action" to "https://shop.example/sale")),
        "feedbackOptions" to mapOf("options" to listOf("Price", "Choice"), "selectionType" to "SingleSelection"))).toString()
) + (trigger?.let { mapOf("trigger" to JSONObject(mapOf("eventName" to it)).toString()) } ?: emptyMap())

/** The in-app overlay on the activity, once the main thread has added it. */
fun HydraTestHost.overlay(activity: Activity): View? {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.window.decorView.findViewById(R.id.inapp_message)
}

@RunWith(RobolectricTestRunner::class)
class InAppTest {

    /** The in-app part keeps its controller, database and overlay flag for the process: start anew. */
    @After
    fun forget() {
        InAppProvider::class.java.declaredFields.filter { it.name != "INSTANCE" }.forEach { it.isAccessible = true; it.set(InAppProvider, null) }
        InAppRoomDB.getDatabase(RuntimeEnvironment.getApplication()).close()
        InAppRoomDB::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        InAppModuleManager.updateInAppVisibility(false)
    }

    @Test
    fun aPushedCampaignIsShownOnTheActivityAndItsButtonOpensTheLink() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val screen = host.startActivity(ExampleActivity::class.java).get()

        host.deliver(inAppCampaign("in-1"))

        host.awaitQueue { overlay(screen) != null }
        val overlay = host.overlay(screen)!!
        assertEquals("Sale", overlay.findViewById<TextView>(R.id.title).text.toString())
        host.awaitQueue { dlr("Inapp_message_shown").isNotEmpty() }

        overlay.findViewById<Button>(R.id.cta).performClick()

        assertEquals("https://shop.example/sale", shadowOf(screen).nextStartedActivity.dataString)
        host.awaitQueue { dlr("Inapp_message_clicked").isNotEmpty() }
    }

    @Test
    fun aCustomCampaignWaitsForItsEventAndLogoutEmptiesTheStore() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val hydra = host.pushUser()
        val screen = host.startActivity(ExampleActivity::class.java).get()
        host.deliver(inAppCampaign("on-purchase", trigger = "purchase"))
        host.deliver(inAppCampaign("on-other", trigger = "other"))
        Thread.sleep(1000)
        assertEquals(null, host.overlay(screen))

        hydra.pushEvent("purchase")

        host.awaitQueue { overlay(screen) != null }
        host.awaitQueue { dlr("Inapp_message_shown").isNotEmpty() }
        assertEquals("on-purchase", host.dlr("Inapp_message_shown").single().second.getAsJsonObject("attributes").get("scope").asString)

        hydra.pushUserSignOut("user-1")
        host.awaitQueue { runBlocking { InAppRoomDB.getDatabase(app).campaignDoa().getAllCampaigns(100) }.isEmpty() }
        host.awaitBackend { events.any { it.second.get("name").asString == "user_signout" } }
    }
}
