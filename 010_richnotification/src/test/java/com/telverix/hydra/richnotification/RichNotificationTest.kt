/*
 * Robolectric tests that deliver rich pushes through HydraTestHost and inspect the posted
 * notifications: the big-picture banner and the manual, auto and filmstrip carousels. Each test
 * encodes PNG images served by the host's backend and delivers a push whose expandableDetails name
 * a style and list those images. It then waits for the expanded view, inflates it and checks
 * views, dots and alarms. Carousel moves are driven by handing HydraPushReceiver the saved intent
 * of one of the notification's PendingIntents. The test then waits until the re-posted view
 * selects the expected dot.
 */
package com.telverix.hydra.richnotification

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.firebase.deliver
import com.telverix.hydra.firebase.hydraPush
import com.telverix.hydra.firebase.notifications
import com.telverix.hydra.firebase.pushUser
import com.telverix.hydra.pushbase.HydraPushReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class RichNotificationTest {

    /** Puts one image per colour at the stand-in and returns their URLs. */
    private fun HydraTestHost.images(vararg colours: Int) = colours.mapIndexed { i, colour ->
        val image = BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, colour) }
        // Only pixel (0,0) carries the colour, so each image differs while every one is 40 by 20.
        // The bytes are stored under image-<index>.png.
        backend.media["image-$i.png"] = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // Swaps the /hydra/ segment of the base URL for /media/, the prefix the backend serves
        // files under. For example, index 1 gives .../media/image-1.png.
        backend.baseUrl.replace("/hydra/", "/media/") + "image-$i.png"
    }

    private fun HydraTestHost.richPush(style: String, media: List<String>, image: String? = null) {
        // expandableDetails travels as a JSON string inside the push extras, not as a nested
        // object. Each media URL becomes an IMAGE slide, and the optional image is added as the
        // push's own picture.
        deliver(hydraPush(scope = style, extra = mapOf("expandableDetails" to JSONObject(mapOf("message" to "More", "style" to style,
            "ctas" to emptyList<Any>(), "media" to media.map { mapOf("url" to it, "text" to "Slide", "type" to "IMAGE") })).apply {
            image?.let { put("image", it) }
        }.toString())))
    }

    /** The expanded view of the posted notification, as the system lays it out. */
    private fun HydraTestHost.expanded(style: String): View {
        // Polls until the notification tagged hydra_<style> exists and has an expanded view, since
        // it is posted asynchronously.
        awaitQueue(seconds = 30) { notifications.any { it.tag == "hydra_$style" && it.notification.bigContentView != null } }
        val posted: Notification = notifications.single { it.tag == "hydra_$style" }.notification
        // RemoteViews.apply inflates the layout as the system would, into a throwaway parent, so
        // views can be found by id.
        return posted.bigContentView.apply(app, FrameLayout(app))
    }

    private fun View.selectedDot(): Int {
        val dots = findViewById<LinearLayout>(R.id.dotsContainer)
        // The selected index is the one dot whose drawable came from dot_selected. single() fails
        // the test if no dot, or more than one, is selected.
        return (0 until dots.childCount).single {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.dot_selected
        }
    }

    private fun HydraTestHost.arrow(action: String, style: String): Intent {
        val id = notifications.single { it.tag == "hydra_$style" }.id
        // Looks up, without creating, the broadcast the notification registered for this action,
        // using the notification id as request code. PendingIntent matching ignores extras, so
        // this bare intent finds it. The saved intent carries the payload extras the receiver
        // needs.
        val pending = PendingIntent.getBroadcast(app, id, Intent(app, HydraPushReceiver::class.java).setAction(action),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        return shadowOf(pending).savedIntent
    }

    @Test
    fun anImageBannerShowsThePicture() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // BIG_PICTURE gets no media list; its picture comes from the push's own image.
        host.richPush("BIG_PICTURE", emptyList(), image = host.images(0xFF0000).single())

        val view = host.expanded("BIG_PICTURE")
        assertEquals("Hi", view.findViewById<TextView>(R.id.notificationTitle).text.toString())
        val picture = view.findViewById<ImageView>(R.id.big_picture_imageview)
        assertEquals(View.VISIBLE, picture.visibility)
        assertNotNull(picture.drawable)
        // Collapsed, it shows the banner's own view.
        val collapsed = host.notifications.single().notification.contentView.apply(host.app, FrameLayout(host.app))
        assertEquals("Hi", collapsed.findViewById<TextView>(R.id.collapsed_notification_title).text.toString())
    }

    @Test
    fun aManualCarouselShowsEachImageItsDotsAndMovesWithItsArrows() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // The push's own image does not shrink the carousel to one slide.
        host.richPush("MANUAL_CAROUSEL", host.images(0xFF0000, 0x00FF00, 0x0000FF), image = host.backend.baseUrl.replace("/hydra/", "/media/") + "image-0.png")

        val first = host.expanded("MANUAL_CAROUSEL")
        // Three images give three dots, and the first render selects index 0.
        assertEquals(3, first.findViewById<LinearLayout>(R.id.dotsContainer).childCount)
        assertEquals(0, first.selectedDot())
        assertNotNull(first.findViewById<ImageView>(R.id.carousel_landscape_image).drawable)

        // Left from slide 0 wraps to the last slide: floorMod(0 - 1, 3) = 2.
        HydraPushReceiver().onReceive(host.app, host.arrow("ACTION_NOTIFICATION_CLICK_LEFT", "MANUAL_CAROUSEL"))
        host.awaitQueue { expanded("MANUAL_CAROUSEL").selectedDot() == 2 }
        // The re-render replaces the notification rather than posting a second one.
        assertEquals(1, host.notifications.size)
    }

    @Test
    fun anAutoCarouselAdvancesOnItsAlarmUntilDismissed() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        host.richPush("AUTO_CAROUSEL", host.images(0xFF0000, 0x00FF00))
        val first = host.expanded("AUTO_CAROUSEL")
        assertEquals(View.GONE, first.findViewById<View>(R.id.left).visibility)
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The carousel's timer is a single scheduled alarm.
        val alarm = alarms.scheduledAlarms.single()

        // The alarm's intent advances slide 0 to 1: floorMod(0 + 1, 2) = 1.
        HydraPushReceiver().onReceive(host.app, shadowOf(alarm.operation).savedIntent)
        host.awaitQueue { expanded("AUTO_CAROUSEL").selectedDot() == 1 }

        val posted = host.notifications.single().notification
        // The test expects dismissal through the delete intent to leave no alarm scheduled.
        HydraPushReceiver().onReceive(host.app, shadowOf(posted.deleteIntent).savedIntent)
        host.awaitQueue { alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun aFilmstripShowsThreeImagesAndMovesWithItsArrows() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        host.richPush("FILMSTRIP_CAROUSEL", host.images(0xFF0000, 0x00FF00, 0x0000FF))

        val view = host.expanded("FILMSTRIP_CAROUSEL")
        // A filmstrip shows the previous, current and next images at once.
        listOf(R.id.carousel_image_left, R.id.carousel_image, R.id.carousel_image_right).forEach {
            assertNotNull(view.findViewById<ImageView>(it).drawable)
        }
        assertTrue(view.findViewById<View>(R.id.carousel_landscape_image).hasOnClickListeners())
        // Right from slide 0 selects 1: floorMod(0 + 1, 3).
        HydraPushReceiver().onReceive(host.app, host.arrow("ACTION_NOTIFICATION_CLICK_RIGHT", "FILMSTRIP_CAROUSEL"))
        host.awaitQueue { expanded("FILMSTRIP_CAROUSEL").selectedDot() == 1 }
    }
}
