/*
 * Builds the expanded view for a manual image carousel notification, showing one bitmap from the
 * metadata's list along with left and right arrows, a tappable image and a row of position dots.
 * buildImageCarousel picks the image from the index stored in the payload bundle and fills a
 * RemoteViews with title, text and image. It then wires the arrows to broadcasts sent to
 * HydraPushReceiver and the image to PushActionActivity. Finally it installs the view on the
 * shared notificationBuilder from the metadata; posting the notification happens elsewhere.
 */
package com.telverix.hydra.richnotification.builder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.telverix.hydra.pushbase.HydraPushReceiver
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.pushbase.utils.Util
import com.telverix.hydra.richnotification.R
import com.telverix.hydra.richnotification.utils.HYDRA_NOTIFICATION_PAYLOAD
import com.telverix.hydra.richnotification.utils.INTENT_ACTION_NOTIFICATION_CLICK_LEFT
import com.telverix.hydra.richnotification.utils.INTENT_ACTION_NOTIFICATION_CLICK_RIGHT
import com.telverix.hydra.richnotification.utils.KEY_IMAGE_INDEX
import kotlinx.datetime.Clock

/**
 * Holds the context used for package name and intents, plus the metadata whose builder is changed
 * in place.
 */
class ManualCarouselBuilder(private val context: Context, private val metaData: NotificationMetaData) {
    /**
     * Returns true whenever it finishes, including when the chosen bitmap is null and nothing is
     * attached.
     */
    fun buildImageCarousel(): Boolean{
        val carouselImages: List<Bitmap?> = metaData.bitmapList
        // Index of the image to show, read from the payload bundle; 0 when the key is absent, so
        // the first image shows on the initial build. It wraps within the images that downloaded.
        val currIndex = metaData.payload.payload.getInt(KEY_IMAGE_INDEX, 0).let {
            // For example, a stored index of 5 with 3 images gives 5 % 3 = 2, the third image.
            if (carouselImages.isNotEmpty()) it % carouselImages.size else it
        }

        val carouselRemoteView = RemoteViews(context.packageName, R.layout.push_carousel_landscape)
        carouselRemoteView.setTextViewText(R.id.notificationTitle, metaData.payload.notificationBody.title);
        carouselRemoteView.setTextViewText(R.id.notificationText, metaData.payload.notificationBody.message);
        // Calls the TextView method named by the string on the remote side, limiting the body to
        // four lines.
        carouselRemoteView.setInt(
            R.id.notificationText,
            "setMaxLines",
            4
        )
        // A null bitmap at this index leaves the big content view unset, yet true is still
        // returned. An empty list throws here.
        carouselImages[currIndex]?.let { currentBitmap ->
            carouselRemoteView.setImageViewBitmap(R.id.carousel_landscape_image, currentBitmap)

            // Both arrows use the notification id as request code; their differing actions keep
            // the two PendingIntents distinct.
            val rightPendingIntent = getDirectionPendingIntent(INTENT_ACTION_NOTIFICATION_CLICK_RIGHT, metaData.payload)
            val leftPendingIntent = getDirectionPendingIntent(INTENT_ACTION_NOTIFICATION_CLICK_LEFT, metaData.payload)
            val builder = metaData.notificationBuilder
            carouselRemoteView.setOnClickPendingIntent(R.id.left, leftPendingIntent)
            carouselRemoteView.setOnClickPendingIntent(R.id.right, rightPendingIntent)

            val primaryCtaPendingIntent = getPrimaryCtaPendingIntent()
            carouselRemoteView.setOnClickPendingIntent(R.id.carousel_landscape_image, primaryCtaPendingIntent)

            setupDotIndicators(carouselRemoteView, carouselImages.size, currIndex)

            // The decorated style keeps the system header and frame around the custom layout.
            builder.setCustomBigContentView(carouselRemoteView).setStyle(NotificationCompat.DecoratedCustomViewStyle())
       }

        return true
    }

    /**
     * The payload and id travel with the broadcast, so the receiver can rebuild this notification
     * for the chosen direction.
     */
    private fun getDirectionPendingIntent(action : String, notificationPayload: NotificationPayload) : PendingIntent {
        val intent = Intent(context, HydraPushReceiver::class.java)
        intent.action = action
        intent.putExtra(HYDRA_NOTIFICATION_PAYLOAD, notificationPayload)
        intent.putExtra("HYDRA_NOTIFICATION_ID", metaData.notificationId)
        return Util.getPendingIntentBroadcast(context, metaData.notificationId, intent)
    }

    private fun getPrimaryCtaPendingIntent(): PendingIntent {
        val intent = Intent(context, PushActionActivity::class.java)
        // Unique action so each notification gets its own PendingIntent
        intent.action = "" + Clock.System.now().toEpochMilliseconds()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(HYDRA_NOTIFICATION_PAYLOAD, metaData.payload)
        intent.putExtra("HYDRA_NOTIFICATION_ID", metaData.notificationId)
        // The action extra is added only when the payload has a call to action.
        metaData.payload.notificationBody.cta?.let{ intent.putExtra("HYDRA_NOTIFICATION_ACTION", it) }
            return Util.getPendingIntentActivity(context, metaData.notificationId, intent)
    }

    private fun setupDotIndicators(remoteViews: RemoteViews, totalItems: Int, currentPosition: Int) {
        // Clearing first keeps repeated builds from stacking extra dots.
        remoteViews.removeAllViews(R.id.dotsContainer)

        // One dot per list entry, null bitmaps included; for 3 entries at position 1 the dots read
        // unselected, selected, unselected.
        for (i in 0 until totalItems) {
            val dotView = RemoteViews(context.packageName, R.layout.dot_indicator_layout)

            val dotResId = if (i == currentPosition) {
                R.drawable.dot_selected
            } else {
                R.drawable.dot_unselected
            }

            dotView.setImageViewResource(R.id.dotImage, dotResId)

            // Spacing goes only before the second and later dots, and only where
            // setViewLayoutMargin exists (Android 12 and up); older versions show no gap.
            if (i > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dotView.setViewLayoutMargin(R.id.dotImage, 4, 8f, 1)
            }

            remoteViews.addView(R.id.dotsContainer, dotView)
        }
    }
}
