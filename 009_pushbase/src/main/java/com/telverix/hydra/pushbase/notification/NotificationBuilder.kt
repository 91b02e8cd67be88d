/*
 * Builds the system notification for one incoming push payload. It moves the payload onto the
 * default channel, then sets the title, text, small icon and color, and adds a downloaded large
 * icon when one is available. It picks an expanded style from the payload's style value. Picture
 * styles download an image under a short timeout, fall back to big text when that fails, and keep
 * the result in downloadedBitmap. Finally it adds a dismiss broadcast to HydraPushReceiver, a
 * content PendingIntent and one button per CTA aimed at PushActionActivity, all keyed by
 * notificationId; callers await buildNotification before reading downloadedBitmap.
 */
package com.telverix.hydra.pushbase.notification

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.HydraPushReceiver
import com.telverix.hydra.pushbase.PushHelper
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.notification.model.STYLE
import com.telverix.hydra.pushbase.utils.Util
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

/**
 * Each instance serves a single notification: notificationId is the request code for every
 * PendingIntent it creates, and isCrossPlatform picks how the activity PendingIntents are made.
 */
class NotificationBuilder(
    private val context: Context,
    private val notificationPayload: NotificationPayload,
    private val notificationId: Int,
    private val actionIntent: Intent,
    private val isCrossPlatform: Boolean
) {

    /**
     * Only buildBigPictureNotification writes this. It stays null for basic and BIG_TEXT
     * notifications and when the image download fails.
     */
    var downloadedBitmap: Bitmap? = null
        private set

    /**
     * Every Intent, PendingIntent and resource lookup below uses the application context, not the
     * context that was passed in.
     */
    private val appContext: Context = context.applicationContext

    suspend fun buildNotification(): NotificationCompat.Builder {
        // Must run before the builder is created, because it overwrites
        // notificationPayload.channelId, which the next line reads.
        setUpNotificationChannel()
        val notificationBuilder =
            NotificationCompat.Builder(appContext, notificationPayload.channelId)

        notificationBuilder.setContentTitle(notificationPayload.notificationBody.title)
            .setContentText(notificationPayload.notificationBody.message)

        setNotificationSmallIcon(notificationBuilder)
        setNotificationColor(notificationBuilder)

        // Downloads run one after another: with a body image and a picture style, this step can
        // wait up to 10000 ms and the style step up to 2000 ms more, so the build can take about
        // 12 s in the worst case.
        setNotificationLargeIcon(notificationBuilder)
        
        val style = notificationPayload.notificationExpandedDetails?.style
        Logger.d("buildNotification() : Notification style detected: $style")
        // A null style, when there are no expanded details, falls into the else branch and leaves
        // the notification with no style.
        when (style) {
            STYLE.BIG_TEXT -> {
                Logger.d("buildNotification() : Building BIG_TEXT notification")
                buildBigTextNotification(notificationBuilder)
            }

            STYLE.BIG_PICTURE -> {
                Logger.d("buildNotification() : Building BIG_PICTURE notification")
                buildBigPictureNotification(notificationBuilder)
            }

            // The auto carousel is rendered the same way as a single big picture, using one image.
            STYLE.AUTO_CAROUSEL -> {
                Logger.d("buildNotification() : Building AUTO_CAROUSEL notification")
                buildBigPictureNotification(notificationBuilder)
            }

            // Both carousel styles also reduce to a single big picture.
            STYLE.FILMSTRIP_CAROUSEL, STYLE.MANUAL_CAROUSEL -> {
                Logger.d("buildNotification() : Building CAROUSEL notification")
                buildBigPictureNotification(notificationBuilder)
            }

            else -> {
                Logger.d("buildNotification() : No special style, using basic notification. Style was: $style")
            }
        }

        // Tapping the notification then removes it from the shade.
        notificationBuilder.setAutoCancel(true)

        addClickAndClearCallbacks(notificationBuilder)

        addActionButtonToNotification(notificationBuilder)

        return notificationBuilder
    }

    @VisibleForTesting
    suspend fun buildBigTextNotification(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(notificationPayload.notificationExpandedDetails?.message)

        builder.setStyle(bigTextStyle)
        return builder
    }

    @VisibleForTesting
    suspend fun getBitmapFromUrl(url: String?): Bitmap? {
        // Blank strings and the literal text "null" count as no URL, so no download is tried and
        // the result is null.
        val imageUrl = url?.takeIf { it.isNotBlank() && it != "null" }
        return imageUrl?.let { Util.downloadImageBitmap(it) }
    }

    @VisibleForTesting
    fun getImageUrl(): String? {
        // The expanded image wins and the body image is the fallback. For example, if the expanded
        // image is blank and the body image is set, the body image URL is returned.
        return notificationPayload.notificationExpandedDetails?.image?.takeIf { it.isNotBlank() && it != "null" }
            ?: notificationPayload.notificationBody.image?.takeIf { it.isNotBlank() && it != "null" }
    }

    @VisibleForTesting
    suspend fun buildBigPictureNotification(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        Logger.d("buildBigPictureNotification() : Starting image download for BigPictureStyle (notification ID: $notificationId)")
        // Returning here with no usable URL skips the assignment below, so downloadedBitmap keeps
        // whatever value it had before.
        val imageUrl = getImageUrl() ?: return builder

        val imageBitmap = try {
            // A download that takes longer than 2000 ms yields null, which the else branch below
            // handles the same way as a failed download.
            withTimeoutOrNull(2000L) { getBitmapFromUrl(imageUrl) }
                .also { bitmap ->
                    if (bitmap == null) {
                        Logger.w("buildBigPictureNotification() : Image download timed out or failed for URL: $imageUrl")
                    }
                }
        } catch (e: Exception) {
            Logger.e("buildBigPictureNotification() : Image download failed with exception: ${e.message}")
            null
        }

        val scaledBitmap = imageBitmap?.let { bitmap ->
            if (Build.VERSION.SDK_INT <= 30) {
                Util.scaleLandscapeBitmap(appContext, bitmap)
            } else {
                bitmap
            }
        }

        downloadedBitmap = scaledBitmap
        Logger.d("buildBigPictureNotification() : Stored bitmap for rich template reuse (notification ID: $notificationId): ${if (downloadedBitmap != null) "Available" else "Not available"}")

        if (scaledBitmap != null) {
            Logger.d("buildBigPictureNotification() : Setting BigPictureStyle with downloaded image (notification ID: $notificationId)")

            val bigPictureStyle =
                NotificationCompat.BigPictureStyle().bigPicture(scaledBitmap).bigLargeIcon(null)

            bigPictureStyle.setBigContentTitle(notificationPayload.notificationBody.title)

            builder.setStyle(bigPictureStyle)
                .setChannelId(notificationPayload.channelId)
        } else {
            Logger.w("buildBigPictureNotification() : Image download failed/timed out, showing notification without BigPictureStyle (notification ID: $notificationId)")

            // When there is no image, the expanded view shows the body message as big text, so the
            // notification still expands.
            val bigTextStyle = NotificationCompat.BigTextStyle()
                .bigText(notificationPayload.notificationBody.message)

            builder.setStyle(bigTextStyle)
        }

        Logger.d("buildBigPictureNotification() : Completed, continuing with notification build (notification ID: $notificationId)")
        return builder
    }

    @VisibleForTesting
    fun addClickAndClearCallbacks(builder: NotificationCompat.Builder) {
        // Internal intent for notification dismiss tracking (always explicit)
        val broadcastIntent = Intent(appContext, HydraPushReceiver::class.java).apply {
            // The receiver reads the payload and ID back from these extras when the user swipes
            // the notification away.
            putExtra("HYDRA_NOTIFICATION_PAYLOAD", notificationPayload)
            putExtra("HYDRA_NOTIFICATION_ID", notificationId)
            action = "ACTION_NOTIFICATION_DISMISS"
        }
        // This is a broadcast PendingIntent while the content intent is an activity one, so both
        // can use notificationId without replacing each other.
        val pendingIntentDelete = Util.getPendingIntentBroadcast(
            context = appContext,
            requestCode = notificationId,
            intent = broadcastIntent
        )
        builder.setDeleteIntent(pendingIntentDelete)

        // Content intent (actionIntent) - launched through the launcher for cross-platform apps
        val pendingIntent = if (isCrossPlatform) {
            Util.pendingIntentActivityWithLauncher(
                context = appContext,
                requestCode = notificationId,
                activityIntent = actionIntent
            )
        } else {
            Util.getPendingIntentActivity(
                context = appContext,
                requestCode = notificationId,
                intent = actionIntent
            )
        }
        builder.setContentIntent(pendingIntent)
    }

    @VisibleForTesting
    fun setUpNotificationChannel() {
        // Always use the default channel, created here when a push comes before the app's first
        // open, since a notification posted to a missing channel is dropped.
        this.notificationPayload.channelId = "hydra_default_channel"
        // Channels exist only from API 26 (O); on older versions the channel ID set on the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PushHelper.createHydraChannels(appContext)
    }

    @VisibleForTesting
    fun setNotificationSmallIcon(builder: NotificationCompat.Builder) {
        // Get icon ID from config, fallback to default system icon
        val customSmallIcon = HydraAPI.defaultConfig?.notificationConfig?.smallIcon

        // -1 means no icon is configured, the same as null, so both use the system info icon.
        if (customSmallIcon != null && customSmallIcon != -1) {
            try {
                builder.setSmallIcon(customSmallIcon)
                Logger.d("setNotificationSmallIcon() : Using custom icon from config: $customSmallIcon")
            } catch (e: Exception) {
                Logger.e("setNotificationSmallIcon() : Error setting custom icon, using default: ${e.message}")
                // If the configured value makes setSmallIcon throw, the notification still gets an
                // icon and can be shown.
                builder.setSmallIcon(android.R.drawable.ic_dialog_info)
            }
        } else {
            // No custom icon configured, use default system icon
            Logger.d("setNotificationSmallIcon() : No icon configured, using default system icon")
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
        }
    }

    @VisibleForTesting
    fun setNotificationColor(builder: NotificationCompat.Builder) {
        try {
            // Get custom color from config
            val customColor = HydraAPI.defaultConfig?.notificationConfig?.notificationColor

            // -1 or null leaves the builder's color unset; there is no fallback color.
            if (customColor != null && customColor != -1) {
                Logger.d("setNotificationColor() : Setting color from config: $customColor")
                // API-aware color retrieval for API 23+ compatibility
                val resolvedColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // customColor must be a color resource ID. Any other value throws, the catch
                    // below takes it, and no color is set.
                    appContext.resources.getColor(customColor, null)
                } else {
                    @Suppress("DEPRECATION")
                    appContext.resources.getColor(customColor)
                }
                builder.setColor(resolvedColor)
                Logger.d("setNotificationColor() : Color set successfully")
            }
        } catch (e: Exception) {
            // Color is optional; log and continue
            Logger.e("setNotificationColor() : Error setting notification color: ${e.message}")
        }
    }

    @VisibleForTesting
    suspend fun setNotificationLargeIcon(builder: NotificationCompat.Builder) {
        // Only the body image is used here. The expanded image is never used as the large icon.
        val backgroundImage =
            notificationPayload.notificationBody.image?.takeIf { it.isNotBlank() && it != "null" }
        backgroundImage?.let {
            try {
                // This gets a longer timeout (10000 ms) than the big picture download (2000 ms);
                // on a timeout the notification simply has no large icon.
                val largeIcon = withTimeoutOrNull(10000L) { getBitmapFromUrl(it) }
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon)
                } else {
                    Logger.w("setNotificationLargeIcon() : Large icon download timed out or failed for URL: $it")
                }
            } catch (e: Exception) {
                Logger.e("setNotificationLargeIcon() : Large icon download failed: ${e.message}")
            }
        }
    }

    @VisibleForTesting
    fun addActionButtonToNotification(builder: NotificationCompat.Builder) {
        val actionButtonList = notificationPayload.notificationExpandedDetails?.ctas
        // With no CTAs the notification has only its content and delete intents.
        if (actionButtonList.isNullOrEmpty()) return
        try {
            // An exception part-way through stops the loop. Buttons already added stay on the
            // builder, and the rest are skipped.
            actionButtonList.forEach {
                val redirectIntent = getRedirectIntent(
                    appContext,
                    it,
                    notificationId,
                    notificationPayload
                )
                // Every CTA uses the same request code. Their intents differ by the action set in
                // getRedirectIntent, which names the CTA.
                val pIntent = if (isCrossPlatform) {
                    Util.pendingIntentActivityWithLauncher(
                        context = appContext,
                        requestCode = notificationId,
                        activityIntent = redirectIntent,
                    )
                } else {
                    Util.getPendingIntentActivity(
                        context = appContext,
                        requestCode = notificationId,
                        intent = redirectIntent,
                    )
                }
                // Icon 0 gives a button with text only.
                val action: NotificationCompat.Action = NotificationCompat.Action(
                    0,
                    it.actionText,
                    pIntent
                )
                builder.addAction(action)
            }
        } catch (e: Exception) {
            Logger.v("addActionButtonToNotification()")
        }
    }

    @VisibleForTesting
    fun getRedirectIntent(
        context: Context,
        cta: CTA,
        notificationId: Int,
        payload: NotificationPayload
    ): Intent {
        // Always targets PushActionActivity, whatever the CTA contains. The CTA itself travels in
        // the extras.
        val intent = Intent(appContext, PushActionActivity::class.java)
        intent.run {
            // The epoch-millisecond action with the CTA makes each redirect intent differ under
            // Intent.filterEquals, even for buttons built in the same millisecond. This keeps
            // PendingIntents that share a request code from being treated as the same one.
            action = " ${Clock.System.now().toEpochMilliseconds()} $cta"
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from the application
            // context, outside any existing activity task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("HYDRA_NOTIFICATION_PAYLOAD", payload)
            putExtra("HYDRA_NOTIFICATION_ACTION", cta)
            putExtra("HYDRA_NOTIFICATION_ID", notificationId)
        }
        return intent
    }
}
