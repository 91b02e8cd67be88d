/*
 * Builds the expanded view of a film-strip carousel notification from the metadata's bitmaps and
 * payload, then attaches it to the metadata's notification builder with a decorated custom style.
 * The centre image comes from the payload's image index, and its two neighbours wrap around both
 * ends of the list. The left and right arrows fire broadcasts to the push receiver carrying the
 * payload and notification id. The centre image opens the push action activity, and a row of dots
 * marks the current position. buildImageCarousel fills the single remoteViews field in place,
 * together with setupDotIndicators.
 */
package com.telverix.hydra.richnotification.builder

import android.annotation.SuppressLint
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

import kotlinx.datetime.Clock

class FilmStripCarouselTemplate(
    private val context: Context,
    private val metaData: NotificationMetaData
) {
    val carouselImages = metaData.bitmapList

    // Index of the image shown in the centre, taken from the payload
    var currentPosition =metaData.payload.payload.getInt("imageIndex", 0).let {
        // The index is reduced modulo the image count so an out-of-range index still points into
        // the list, e.g. imageIndex 5 with 3 images gives 2; with no images the raw value is kept.
        if (carouselImages.isNotEmpty()) it % carouselImages.size else it
    }


    /**
     * One RemoteViews instance is created per template object and is filled in place by
     * buildImageCarousel and setupDotIndicators.
     */
    val remoteViews = RemoteViews(context.packageName, R.layout.filmstrip_carousel)



    @SuppressLint("RemoteViewLayout")
    fun buildImageCarousel(): Boolean{

        remoteViews.setTextViewText(R.id.notificationTitle, metaData.payload.notificationBody.title)
        remoteViews.setTextViewText(R.id.notificationText, metaData.payload.notificationBody.message)
        // setMaxLines is invoked by name on the TextView through RemoteViews, capping the message
        // at four lines.
        remoteViews.setInt(R.id.notificationText, "setMaxLines", 4)
            // Neighbouring positions wrap around at both ends of the list

            var position = currentPosition + 1
            // Worked example with 3 images: at currentPosition 2, the last index, position becomes
            // 0 and leftImagePosition 1; at currentPosition 0, position is 1 and leftImagePosition
            // wraps to 2.
            var imageArrayLastPosition = carouselImages.size-1
            if(currentPosition == imageArrayLastPosition){
                position = 0
            }

            var leftImagePosition = currentPosition - 1
            if(currentPosition == 0){
               leftImagePosition = imageArrayLastPosition
            }



        carouselImages.forEach {
            // The left image view receives the next index (position) and the right image view the
            // previous index (leftImagePosition), as computed above.
            remoteViews.setImageViewBitmap(R.id.carousel_image, carouselImages[currentPosition])
            remoteViews.setImageViewBitmap(R.id.carousel_image_left, carouselImages[position])
            remoteViews.setImageViewBitmap(R.id.carousel_image_right, carouselImages[leftImagePosition])
        }

        // Both direction intents use the notification id as request code and target the same
        // receiver; their differing actions keep them as separate PendingIntents, because the
        // action is part of intent matching.
        val rightPendingIntent = getDirectionPendingIntent("ACTION_NOTIFICATION_CLICK_RIGHT",metaData.payload)

        val leftPendingIntent = getDirectionPendingIntent("ACTION_NOTIFICATION_CLICK_LEFT",metaData.payload)

        var builder = metaData.notificationBuilder
        remoteViews.setOnClickPendingIntent(R.id.left, leftPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.right, rightPendingIntent)

        // set intent for primary cta click
        val pendingIntentPrimaryCta = getPrimaryCtaPendingIntent()
        // A click on the centre image launches the primary call-to-action activity.
        remoteViews.setOnClickPendingIntent(R.id.carousel_landscape_image, pendingIntentPrimaryCta)
        // The dots are rebuilt from scratch on each call, with the dot at currentPosition
        // selected.
        setupDotIndicators( remoteViews, carouselImages.size, currentPosition)


        // DecoratedCustomViewStyle makes the system draw its standard header and actions around
        // the custom expanded view.
        builder.setCustomBigContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        // Always returns true; no failure path is reported to the caller.
        return true
    }


    private fun getDirectionPendingIntent(action: String, notificationPayload: NotificationPayload): PendingIntent? {
        val intent = Intent(context, HydraPushReceiver::class.java)
        intent.action = action
        intent.putExtra("HYDRA_NOTIFICATION_PAYLOAD", notificationPayload)
        intent.putExtra("HYDRA_NOTIFICATION_ID", metaData.notificationId)
        // The broadcast PendingIntent is built by Util with the notification id as its request
        // code.
        return Util.getPendingIntentBroadcast(context, metaData.notificationId, intent)
    }

    private fun getPrimaryCtaPendingIntent(): PendingIntent? {
        val intent = Intent(context, PushActionActivity::class.java).apply {
            // Setting the action to the current epoch milliseconds makes this intent differ from
            // earlier ones under intent matching, so it does not match a PendingIntent made before
            // with the same request code.
            action = "${Clock.System.now().toEpochMilliseconds()}"
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("HYDRA_NOTIFICATION_PAYLOAD", metaData.payload)
            putExtra("HYDRA_NOTIFICATION_ID", metaData.notificationId)
            // add action into intent extra
            metaData.payload.notificationBody.cta?.let {
                // The call-to-action extra is added only when the payload carries one; otherwise
                // the activity receives just the payload and the id.
                putExtra("HYDRA_NOTIFICATION_ACTION", it)
            }
        }
        return Util.getPendingIntentActivity(context, metaData.notificationId, intent)
    }

    /** Fills the dots container with one indicator per item,
     * marking the one at the current position as selected.
     * */
    private fun setupDotIndicators(
        remoteViews: RemoteViews,
        totalItems: Int,
        currentPosition: Int
    ) {
        // Clear any existing dots
        remoteViews.removeAllViews(R.id.dotsContainer)

        // With totalItems 3 and currentPosition 1, three dot views are added, and only the middle
        // one uses dot_selected.
        for (i in 0 until totalItems) {
            // Create a RemoteViews for each dot
            val dotView = RemoteViews(context.packageName, R.layout.dot_indicator_layout)

            // Set the appropriate dot image based on whether it's selected or not
            val dotResId = if (i == currentPosition) {
                R.drawable.dot_selected
            } else {
                R.drawable.dot_unselected
            }
            dotView.setImageViewResource(R.id.dotImage, dotResId)

            // Add margin between dots (except for the first one)
            if (i > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (API 31) and above - use setViewLayoutMargin
                dotView.setViewLayoutMargin(R.id.dotImage, 4, 8.0f, 1) // 4 = start margin, 1 = TypedValue.COMPLEX_UNIT_DIP
            }

            // Add the dot to the container
            remoteViews.addView(R.id.dotsContainer, dotView)
        }
    }
}
