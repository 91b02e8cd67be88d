/*
 * Robolectric tests that drive the gamification UI end to end. Each test starts a test host, signs
 * in a player whose backend serves one campaign and one floating entry point, and takes the UI
 * manager the SDK attached. It then exercises that manager through activities, fragments, the
 * page's JS bridge and entry-point views. Results are checked in three places: what the main
 * looper did (started intents, shown dialogs, loaded URLs), what the callback appended to heard,
 * and what the backend received. Work runs on the main looper and on IO coroutines, so tests idle
 * the looper or poll with awaitQueue and awaitBackend before asserting.
 */
package com.telverix.hydra.gamification.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.example.ExampleActivity
import com.telverix.hydra.gamification.GamificationCallback
import com.telverix.hydra.gamification.GamificationThemeStore
import com.telverix.hydra.gamification.ThemeMode
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.signInPlayer
import com.telverix.hydra.gamification.ui.containers.BottomSheetCampaignFragment
import com.telverix.hydra.gamification.ui.containers.CampaignActivity
import com.telverix.hydra.gamification.ui.containers.DialogCampaignActivity
import com.telverix.hydra.gamification.ui.containers.DialogCampaignFragment
import com.telverix.hydra.gamification.ui.containers.NudgeConfiguration
import com.telverix.hydra.gamification.ui.entrypoints.BannerView
import com.telverix.hydra.gamification.ui.entrypoints.EmbedWebView
import com.telverix.hydra.gamification.ui.entrypoints.FloatingButtonView
import com.telverix.hydra.gamification.ui.entrypoints.PipVideoView
import com.telverix.hydra.gamification.ui.entrypoints.TooltipView
import com.telverix.hydra.gamification.ui.webview.GamificationJsBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class GamificationUITest {

    /**
     * Callbacks append to this list while awaitQueue predicates read it, so the list is
     * synchronized rather than a plain mutable list.
     */
    private val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * The callback and the theme are set through static entry points and outlive a test. A DARK
     * theme left behind would make the next test's URLs end in darkMode=true instead of
     * darkMode=false.
     */
    @After
    fun forget() {
        HydraAPI.setGamificationCallback(null)
        GamificationThemeStore.set(ThemeMode.NONE)
    }

    /** A signed-in player whose SDK started gamification against the stand-in, and so its UI. */
    private fun HydraTestHost.player(): GamificationUIManager {
        // The banner reports 1 of 2 steps completed. The multistep banner in the last test
        // therefore picks step 1 + 1 = 2 and shows "Day two".
        backend.campaigns += JsonParser.parseString("""{"campaignId":"c-1","url":"https://game.invalid/c-1","type":"SPIN","banner":{"totalSteps":2,"stepsCompleted":1}}""").asJsonObject
        // This is the only entry point the backend serves, so flowManager.entryPoints.single()
        // holds. Its content names c-1, so getCampaignUrl("c-1") resolves.
        backend.entryPoints += JsonParser.parseString("""{"_id":"ep-1","visible":true,"triggerType":"STATIC",
            "mobile":{"container":{"type":"FLOATING"},"content":[{"campaignId":"c-1"}],"displayScreen":["Home"]}}""").asJsonObject
        signInPlayer(object : GamificationCallback {
            override fun onEntryPointsLoaded(entryPoints: List<EntryPointData>) { heard += "loaded" }
            override fun onCampaignOpened(campaignId: String) { heard += "opened $campaignId" }
            override fun onCampaignClosed(campaignId: String) { heard += "closed $campaignId" }
            override fun onDeepLinkEvent(data: Map<String, Any?>) { heard += "deep link ${data["deepLink"]}" }
        })
        // The entry points must be loaded before any test reads flowManager.entryPoints or binds
        // views.
        awaitQueue { "loaded" in heard }
        return GamificationUIManager.getInstance()!!
    }

    /** The WebView a container shows. */
    private fun View.webView(): WebView = this as? WebView
        ?: (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).webView() }.getOrNull() } }

    /**
     * Runs every pending main-looper task, such as the fragment transactions show() commits and
     * the reloads a theme change posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Picks the analytics payloads the backend received whose event_name equals name.
     */
    private fun HydraTestHost.analytics(name: String) = backend.analytics.filter { it.get("event_name").asString == name }

    @Test
    fun aTappedEntryPointOpensItsCampaignFullScreenAndClosingIsReported() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val ui = host.player()
        // This is an identity check: attach builds a new manager only when the flow manager
        // differs.
        assertTrue(ui.flowManager === HydraAPI.getDefaultInstance(host.app)!!.getGamificationManager())
        val screen = host.startActivity(ExampleActivity::class.java).get()

        // No content item is passed, so the first one (c-1) is used. Its campaign URL resolves, so
        // the link branch is skipped. No layout is given, so openCampaign takes its else branch:
        // CampaignActivity.
        ui.handleEntryPointAction(screen, ui.flowManager.entryPoints.single())

        // Robolectric only records the started intent, so the next line builds the activity from
        // it by hand.
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(CampaignActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(CampaignActivity::class.java, intent).setup()
        val campaign = controller.get()
        assertEquals("https://game.invalid/c-1?darkMode=false", shadowOf(campaign.window.decorView.webView()).lastLoadedUrl)
        // The click is reported from an IO coroutine, so the test polls the backend's state for
        // player-1 rather than asserting at once.
        host.awaitBackend { entryPointStates["player-1"]?.get("ep-1")?.get("entryPointClicked")?.asBoolean == true }

        // A back press is expected to finish the activity and report WEBVIEW_DISMISS with the
        // PHYSICAL_BUTTON trigger.
        campaign.onBackPressedDispatcher.onBackPressed()
        assertTrue(campaign.isFinishing)
        // The lifecycle is driven through destroy before the dismiss analytics is awaited.
        controller.pause().stop().destroy()
        host.awaitQueue { analytics("WEBVIEW_DISMISS").isNotEmpty() }
        assertEquals("PHYSICAL_BUTTON", host.analytics("WEBVIEW_DISMISS").single().getAsJsonObject("entry_point_data")?.get("dismiss_trigger")?.asString)
        assertTrue("opened c-1" in heard)
    }

    @Test
    fun eachLayoutOpensItsContainer() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val ui = host.player()
        val screen = host.startActivity(ExampleActivity::class.java).get()
        val url = ui.getCampaignUrl("c-1")!!

        // ExampleActivity offers supportFragmentManager, so each prefix reaches its fragment
        // branch: bottom- gives the bottom sheet, and middle- gives the dialog fragment.
        for ((layout, tag) in listOf("bottom-default" to BottomSheetCampaignFragment.FRAGMENT_TAG, "middle-popup" to DialogCampaignFragment.FRAGMENT_TAG)) {
            ui.openCampaign(screen, NudgeConfiguration(layout = layout, url = url, campaignId = "c-1", relativeHeight = 50.0))
            idle()
            val sheet = screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
            assertTrue(sheet.dialog!!.isShowing)
            assertEquals("https://game.invalid/c-1?darkMode=false", shadowOf(sheet.requireView().webView()).lastLoadedUrl)
            // A theme change reloads the open page in the new theme.
            ui.flowManager.themeMode = ThemeMode.DARK
            idle()
            assertEquals("https://game.invalid/c-1?darkMode=true", shadowOf(sheet.requireView().webView()).lastLoadedUrl)
            ui.flowManager.themeMode = ThemeMode.NONE
            idle()
            // Dismissing runs the fragment's onDismissed, which openCampaign set to call
            // onCampaignClosed.
            sheet.dismiss()
            idle()
        }
        // One close per layout in the loop, so exactly two.
        assertEquals(listOf("closed c-1", "closed c-1"), heard.filter { it.startsWith("closed") })

        // Without fragments, a middle layout opens the dialog activity.
        val plain = host.startActivity(Activity::class.java).get()
        // A plain Activity has no fragment manager, so the middle- prefix falls through to the
        // DialogCampaignActivity intent.
        ui.openCampaign(plain, NudgeConfiguration(layout = "middle-default", url = url, campaignId = "c-1"))
        val intent = shadowOf(plain).nextStartedActivity
        assertEquals(DialogCampaignActivity::class.java.name, intent.component!!.className)
        // As in the first test, the recorded intent is launched by hand.
        val dialog = host.startActivity(DialogCampaignActivity::class.java, intent).get()
        assertEquals("https://game.invalid/c-1?darkMode=false", shadowOf(dialog.window.decorView.webView()).lastLoadedUrl)
    }

    @Test
    fun thePagesBridgeMessagesAreAnswered() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.player()
        val screen = host.startActivity(ExampleActivity::class.java).get()
        val campaign = host.startActivity(CampaignActivity::class.java,
            CampaignActivity.newIntent(screen, "https://game.invalid/c-1", "c-1")).get()
        // The page talks to the app through the object registered under the name "app".
        val bridge = shadowOf(campaign.window.decorView.webView()).getJavascriptInterface("app") as GamificationJsBridge
        // This is the fetch count before GAME_PLAYED; the resync it triggers must push the count
        // higher.
        val fetches = host.backend.received("reward/v1.1/user").size

        bridge.callback("""{"type":"OPEN_DEEPLINK","data":{"deepLink":"example://prize"}}""")
        bridge.callback("""{"type":"GAME_PLAYED"}""")
        // A bottom-default layout asks the campaign activity to open a bottom sheet over itself.
        bridge.callback("""{"type":"OPEN_CG_WEBVIEW","data":{"content":{"type":"CAMPAIGN","campaignId":"c-1"},"container":{"type":"bottom-default"}}}""")
        idle()

        assertTrue("deep link example://prize" in heard)
        host.awaitBackend { received("reward/v1.1/user").size > fetches }
        host.awaitBackend { events.any { it.second.get("name").asString == "game_completed" } }
        // The campaign activity also offers supportFragmentManager, so the sheet opens inside it.
        assertTrue(campaign.supportFragmentManager.findFragmentByTag(BottomSheetCampaignFragment.FRAGMENT_TAG) != null)

        // The page asks for data and gets its answer.
        bridge.callback("""{"type":"REQUEST_API_DATA","data":{"requestId":"r-7"}}""")
        idle()
        // The answer reaches the page as evaluated JavaScript carrying the same requestId.
        assertTrue(shadowOf(campaign.window.decorView.webView()).lastEvaluatedJavascript
            .contains("""{"eventName":"REQUEST_API_RESULT","data":{"requestId":"r-7"}}"""))

        bridge.callback("""{"type":"CLOSE"}""")
        idle()
        // A CLOSE message ends the campaign activity.
        assertTrue(campaign.isFinishing)
    }

    @Test
    fun entryPointViewsShowReportAndRespond() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val ui = host.player()
        val screen = host.startActivity(ExampleActivity::class.java).get()
        // The backend's floating entry point, reused for the floating button below.
        val floating = ui.flowManager.entryPoints.single()
        fun entryPoint(text: String) = Gson().fromJson(text, EntryPointData::class.java)

        // A tooltip: shown with its text, a tap opens its campaign.
        val tooltip = TooltipView(screen)
        // Tooltip content names no layout, so a tap opens the full-screen CampaignActivity.
        ui.bindEntryPoint(screen, "Home", tooltip, entryPoint("""{"_id":"ep-tip","visible":true,
            "mobile":{"container":{"type":"TOOLTIP"},"content":[{"campaignId":"c-1","tooltipText":"Spin to win"}]}}"""))
        assertTrue(tooltip.viewsWithText("Spin to win").isNotEmpty())
        tooltip.performClick()
        assertEquals(CampaignActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // A multistep banner: the step the campaign is on drawn natively; its button opens the campaign's sheet.
        val banner = BannerView(screen).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300) }
        // Bound first without images it hides, and shows again with the steps.
        banner.bind(entryPoint("""{"_id":"ep-none","mobile":{"container":{"type":"BANNER"},"content":[]}}"""))
        // Bound directly with empty content, the banner hides itself.
        assertEquals(View.GONE, banner.visibility)
        // typeId DYNAMIC_MULTISTEP_1 with IWidgetState steps makes the banner draw natively. The
        // campaign's stepsCompleted of 1 selects step 2.
        ui.bindEntryPoint(screen, "Home", banner, entryPoint("""{"_id":"ep-steps","visible":true,
            "mobile":{"container":{"type":"BANNER","bannerId":"b-1"},"content":[{"campaignId":"c-1","typeId":"DYNAMIC_MULTISTEP_1",
            "action":{"openLayout":"bottom-default"},"IWidgetState":[{"step":1,"title":"Day one","ctaText":"Go"},{"step":2,"title":"Day two","ctaText":"Go"}]}]}}"""))
        assertTrue(banner.viewsWithText("Day two").isNotEmpty())
        assertEquals(View.VISIBLE, banner.visibility)
        // findViewsWithText also returns the TextViews, so the Button is picked out; its action's
        // bottom-default layout opens the sheet.
        banner.viewsWithText("Go").first { it is android.widget.Button }.performClick()
        idle()
        assertTrue(screen.supportFragmentManager.findFragmentByTag(BottomSheetCampaignFragment.FRAGMENT_TAG) != null)

        // A floating button: its dismissal reaches the flow manager and the server.
        val button = FloatingButtonView(screen)
        (screen.window.decorView as ViewGroup).addView(button)
        // The button was added to the decor view first, so dismiss() has a parent to remove it
        // from.
        ui.bindEntryPoint(screen, "Home", button, floating)
        button.dismiss()
        assertTrue(button.parent == null)
        // The dismissal reaches the flow manager, which records a state for ep-1.
        host.awaitBackend { entryPointStates["player-1"]?.get("ep-1") != null }

        // An embedded campaign loads its page inline; a video plays in a corner and its dismissal is reported.
        val embed = EmbedWebView(screen)
        ui.bindEntryPoint(screen, "Home", embed, entryPoint("""{"_id":"ep-embed","visible":true,
            "mobile":{"container":{"type":"EMBED"},"content":[{"campaignId":"c-1"}]}}"""))
        // An embedded page gets isEmbedded=true after the theme parameter.
        assertEquals("https://game.invalid/c-1?darkMode=false&isEmbedded=true", shadowOf(embed.webView()).lastLoadedUrl)
        // A game played in it resyncs at the server.
        val fetches = host.backend.received("reward/v1.1/user").size
        (shadowOf(embed.webView()).getJavascriptInterface("app") as GamificationJsBridge).callback("""{"type":"GAME_PLAYED"}""")
        // GAME_PLAYED in the embed calls onGamePlayed, which forces a resync that fetches again.
        host.awaitBackend { received("reward/v1.1/user").size > fetches }
        val video = PipVideoView(screen)
        ui.bindEntryPoint(screen, "Home", video, entryPoint("""{"_id":"ep-pip","visible":true,
            "mobile":{"container":{"type":"PIP"},"conditions":{"pip":{"loopVideoPIP":true}},"content":[{"campaignId":"c-1","url":"https://video.invalid/a.mp4"}]}}"""))
        video.dismiss()
        // PipVideoDismissHandler reports through pipVideoDismissed, so a state for ep-pip appears.
        host.awaitBackend { entryPointStates["player-1"]?.get("ep-pip") != null }

        // Each of these four names comes from a different step above: load, tap, floating dismiss
        // and PIP dismiss.
        host.awaitQueue { setOf("ENTRY_POINT_LOAD", "ENTRY_POINT_CLICK", "ENTRY_POINT_DISMISS", "PIP_ENTRY_POINT_DISMISS").all { analytics(it).isNotEmpty() } }
        host.awaitBackend { events.any { it.second.get("name").asString == "content_open" } }
    }

    /**
     * Collects every descendant whose text matches, not only the first.
     */
    private fun View.viewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
}
