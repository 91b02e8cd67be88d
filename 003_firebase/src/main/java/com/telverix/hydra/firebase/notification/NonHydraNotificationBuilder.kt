/*
 * Turns a RemoteMessage into a NotificationCompat.Builder on the dedicated channel
 * "hydra_non_hydra_channel"; it returns the builder and never posts the notification itself.
 * buildNotification drives the flow: it ensures the channel exists, then picks the title and body,
 * returning null when both are blank. Next it downloads an optional image and chooses BigPicture
 * or BigText style, then applies the icon, the color and the launch click intent. Each helper
 * catches and logs its own exceptions, so a failed step only drops that feature. The one piece of
 * shared state is the id counter behind generateNotificationId.
 */
package com.telverix.hydra.firebase.notification

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.PushHelper
import com.telverix.hydra.pushbase.utils.Util
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicInteger

/**
 * Builds notifications for non-Hydra push messages on a dedicated notification channel,
 * with image support, configured icon and color, and a launch click intent.
 */
object NonHydraNotificationBuilder {

    private val tag = "NonHydraNotificationBuilder"

    /**
     * incrementAndGet runs before the value is read, so the first id handed out is 1001. The
     * counter lives only in memory, so it starts again at 1000 in each new process and wraps
     * negative after Int.MAX_VALUE.
     */
    private val notificationIdGenerator = AtomicInteger(1000) // Start at 1000

    /**
     * Builds a notification from a RemoteMessage.
     *
     * @param context Application context for notification building
     * @param remoteMessage The RemoteMessage to convert to notification
     * @param notificationId Custom notification ID for tracking
     * @return NotificationCompat.Builder configured with the message content, or null if unable to extract title/body or on error
     */
    suspend fun buildNotification(
        context: Context, 
        remoteMessage: RemoteMessage,
        notificationId: Int
    ): NotificationCompat.Builder? {
        // Any exception thrown in the steps below turns the whole call into a null result, the
        // same result as the "no content" case.
        return try {
            Logger.d("$tag: buildNotification() : Starting notification build for ID: $notificationId")
            
            // The channel is set up before the builder names it, because on Android O and later a
            // notification whose channel does not exist is not shown.
            ensureNotificationChannel(context)
            Logger.d("$tag: buildNotification() : Notification channel ensured")

            // Check for title and body - skip notification if neither is present
            val title = extractTitle(remoteMessage, context)
            val body = extractBody(remoteMessage)
            
            Logger.d("$tag: buildNotification() : Extracted title: ${title?.take(50)}, body: ${body?.take(50)}")
            
            // The check returns null only when both values are null or blank. extractTitle
            // normally falls back to the app label, so this mostly happens when data["title"] is
            // present but blank. For example, data {"title": ""} with no body, message or
            // notification body yields null here.
            if (title.isNullOrBlank() && body.isNullOrBlank()) {
                Logger.d("$tag: buildNotification() : No title or body found in RemoteMessage, cannot create notification")
                return null
            }

            val imageUrl = extractImageUrl(remoteMessage)
            Logger.d("$tag: buildNotification() : Image URL extracted: ${if (imageUrl != null) "Available (${imageUrl.take(50)})" else "Not available"}")

            // The channel id must match the one ensured above. The unknownName fallback covers
            // only a null title; a blank title is kept as is. On O and later the channel's
            // importance governs, so the priority and defaults here matter mainly on older
            // versions.
            val builder = NotificationCompat.Builder(context, "hydra_non_hydra_channel")
                .setContentTitle(title ?: context.getString(android.R.string.unknownName))
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)

            Logger.d("$tag: buildNotification() : Basic notification builder created")

            // A download is attempted only for a non-blank URL. A null bitmap from
            // Util.downloadImageBitmap is not an error and leads to the text-only style below.
            val imageBitmap: Bitmap? = if (!imageUrl.isNullOrBlank()) {
                Logger.d("$tag: buildNotification() : Starting image download for URL: $imageUrl")
                val downloadedBitmap = Util.downloadImageBitmap(imageUrl)
                if (downloadedBitmap != null) {
                    Logger.d("$tag: buildNotification() : Image download successful, bitmap size: ${downloadedBitmap.width}x${downloadedBitmap.height}")
                } else {
                    Logger.d("$tag: buildNotification() : Image download failed or timed out, falling back to text-only notification")
                }
                downloadedBitmap
            } else {
                null
            }

            if (imageBitmap != null) {
                Logger.d("$tag: buildNotification() : Setting BigPictureStyle with image")
                // The cast selects the Bitmap overload of bigLargeIcon, and passing null hides the
                // large icon while the notification is expanded.
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .also { style ->
                            if (body != null) {
                                // The summary is set only for a non-null body, so an empty-string
                                // body still becomes empty summary text.
                                style.setSummaryText(body)
                            }
                        }
                )
            } else {
                Logger.d("$tag: buildNotification() : Setting BigTextStyle for text-only notification")
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }

            // setNotificationIcon sets a small icon on every path; a notification without a valid
            // small icon is rejected when posted.
            setNotificationIcon(builder, context)
            setNotificationColor(builder, context)
            Logger.d("$tag: buildNotification() : Icon and color set from config")

            // notificationId is used only here, passed on to Util.getPendingIntentActivity when
            // the tap action is built.
            setClickIntent(builder, context, notificationId)
            Logger.d("$tag: buildNotification() : Click intent set")

            Logger.d("$tag: buildNotification() : Successfully built notification with title: ${title?.take(50)}, body: ${body?.take(50)}, image: ${if (imageBitmap != null) "Available" else "Not available"}, id: $notificationId")
            builder
        } catch (e: Exception) {
            // Only the message is logged; the caller sees null and cannot tell this failure apart
            // from a message that had no content.
            Logger.e("$tag: buildNotification() : Error building notification: ${e.message}")
            null
        }
    }

    /**
     * Generates a unique notification ID for this notification.
     */
    fun generateNotificationId(): Int {
        // The atomic increment keeps ids distinct across concurrent callers within one process,
        // for example 1001 and then 1002.
        val id = notificationIdGenerator.incrementAndGet()
        Logger.d("$tag: generateNotificationId() : Generated notification ID: $id")
        return id
    }

    /**
     * Extracts title from RemoteMessage, falling back to the app name when none is present.
     */
    @VisibleForTesting
    fun extractTitle(remoteMessage: RemoteMessage, context: Context): String? {
        // The branches are checked in order. For notification.title, blank counts as absent. The
        // data branch tests only for the key, so data {"title": ""} returns "" and never reaches
        // the app-name fallback. Example: notification.title "" with data {"title": "Sale"} gives
        // "Sale".
        return when {
            !remoteMessage.notification?.title.isNullOrBlank() -> {
                Logger.d("$tag: extractTitle() : Found title in notification.title")
                remoteMessage.notification?.title
            }
            remoteMessage.data.containsKey("title") -> {
                Logger.d("$tag: extractTitle() : Found title in data[\"title\"]")
                remoteMessage.data["title"]
            }
            else -> {
                Logger.d("$tag: extractTitle() : No title found, falling back to app name")
                // Fallback to app name when no explicit title is present
                try {
                    val packageManager = context.packageManager
                    // getApplicationInfo throws NameNotFoundException if the package cannot be
                    // found; the catch below turns that, or any other failure, into a null title.
                    val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
                    val appName = packageManager.getApplicationLabel(applicationInfo).toString()
                    Logger.d("$tag: extractTitle() : Using app name as title: $appName")
                    appName
                } catch (e: Exception) {
                    Logger.d("$tag: extractTitle() : Could not extract app name: ${e.message}")
                    null
                }
            }
        }
    }

    /**
     * Extracts body from RemoteMessage using multiple fallback strategies.
     */
    @VisibleForTesting
    fun extractBody(remoteMessage: RemoteMessage): String? {
        // The order is notification.body if non-blank, then data["body"], then data["message"].
        // Because only key presence is tested, data {"body": "", "message": "Hi"} yields "" rather
        // than "Hi".
        return when {
            !remoteMessage.notification?.body.isNullOrBlank() -> {
                Logger.d("$tag: extractBody() : Found body in notification.body")
                remoteMessage.notification?.body
            }
            remoteMessage.data.containsKey("body") -> {
                Logger.d("$tag: extractBody() : Found body in data[\"body\"]")
                remoteMessage.data["body"]
            }
            remoteMessage.data.containsKey("message") -> {
                Logger.d("$tag: extractBody() : Found body in data[\"message\"]")
                remoteMessage.data["message"]
            }
            else -> {
                Logger.d("$tag: extractBody() : No body found in RemoteMessage")
                null
            }
        }
    }

    /**
     * Extracts image URL from RemoteMessage using multiple strategies.
     */
    @VisibleForTesting
    fun extractImageUrl(remoteMessage: RemoteMessage): String? {
        // notification.imageUrl is a Uri and is converted to its string form. A blank
        // data["image"] is returned unchanged and filtered later by the isNullOrBlank check in
        // buildNotification.
        return when {
            remoteMessage.notification?.imageUrl != null -> {
                Logger.d("$tag: extractImageUrl() : Found image URL in notification.imageUrl")
                remoteMessage.notification?.imageUrl.toString()
            }
            remoteMessage.data.containsKey("image") -> {
                Logger.d("$tag: extractImageUrl() : Found image URL in data[\"image\"]")
                remoteMessage.data["image"]
            }
            else -> {
                Logger.d("$tag: extractImageUrl() : No image URL found in RemoteMessage")
                null
            }
        }
    }

    /**
     * Ensures the dedicated non-Hydra notification channel exists.
     */
    @VisibleForTesting
    fun ensureNotificationChannel(context: Context) {
        // Notification channels exist only from API 26. Below that, nothing is done and the
        // channel id on the builder is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                Logger.d("$tag: ensureNotificationChannel() : Checking if channel exists: hydra_non_hydra_channel")
                
                // The channel is created only when missing, so an existing channel, and any
                // settings the user changed on it, is left untouched. The name "Other
                // Notifications" is what users see in system settings.
                if (!PushHelper.isNotificationChannelExists(context, "hydra_non_hydra_channel")) {
                    Logger.d("$tag: ensureNotificationChannel() : Creating dedicated non-Hydra notification channel: hydra_non_hydra_channel")
                    PushHelper.createChannel(context, "hydra_non_hydra_channel", "Other Notifications", true, false)
                    Logger.d("$tag: ensureNotificationChannel() : Channel created successfully")
                } else {
                    Logger.d("$tag: ensureNotificationChannel() : Non-Hydra notification channel already exists: hydra_non_hydra_channel")
                }
            } catch (e: Exception) {
                Logger.e("$tag: ensureNotificationChannel() : Error ensuring notification channel: ${e.message}")
            }
        } else {
            Logger.d("$tag: ensureNotificationChannel() : Android version < O, channel check skipped")
        }
    }

    /**
     * Sets notification icon from Hydra config or uses default.
     */
    @VisibleForTesting
    fun setNotificationIcon(builder: NotificationCompat.Builder, context: Context) {
        // A null config or a value of -1 means no icon is configured. Both branches below end with
        // a small icon set on the builder.
        val notificationConfig = HydraAPI.defaultConfig?.notificationConfig
        val notificationIcon = notificationConfig?.smallIcon

        if (notificationIcon != null && notificationIcon != -1) {
            try {
                builder.setSmallIcon(notificationIcon)
                Logger.d("$tag: setNotificationIcon() : Using custom icon from config: $notificationIcon")
            } catch (e: Exception) {
                // If setting the configured icon throws, the code falls back to the same system
                // icon used when no icon is configured.
                Logger.d("$tag: setNotificationIcon() : Error setting custom icon, using default: ${e.message}")
                builder.setSmallIcon(android.R.drawable.ic_dialog_info)
            }
        } else {
            Logger.d("$tag: setNotificationIcon() : Using default system icon")
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
        }
    }

    /**
     * Sets notification color from Hydra config if available.
     */
    @VisibleForTesting
    fun setNotificationColor(builder: NotificationCompat.Builder, context: Context) {
        try {
            // The configured value is passed to Resources.getColor, so it must be a color resource
            // id, not an ARGB value. -1 means unset.
            val notificationConfig = HydraAPI.defaultConfig?.notificationConfig
            val notificationColor = notificationConfig?.notificationColor
            
            if (notificationColor != null && notificationColor != -1) {
                Logger.d("$tag: setNotificationColor() : Setting color from config: $notificationColor")

                // getColor(int, Theme) exists from API 23; older versions use the deprecated
                // single-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    builder.setColor(context.resources.getColor(notificationColor, null))
                } else {
                    @Suppress("DEPRECATION")
                    builder.setColor(context.resources.getColor(notificationColor))
                }
                Logger.d("$tag: setNotificationColor() : Color set successfully")
            } else {
                Logger.d("$tag: setNotificationColor() : No color configured, using default")
            }
        } catch (e: Exception) {
            Logger.d("$tag: setNotificationColor() : Error setting notification color: ${e.message}")
        }
    }

    /**
     * Sets click intent for the notification.
     */
    @VisibleForTesting
    fun setClickIntent(builder: NotificationCompat.Builder, context: Context, notificationId: Int) {
        try {
            Logger.d("$tag: setClickIntent() : Creating launch intent for package: ${context.packageName}")
            // This returns null when the app has no launcher activity; the notification then has
            // no tap action.
            val appIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (appIntent != null) {
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // brings an existing instance forward and closes the activities above it.
                appIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                val pendingIntent = Util.getPendingIntentActivity(context, notificationId, appIntent)
                builder.setContentIntent(pendingIntent)
                Logger.d("$tag: setClickIntent() : Click intent set successfully with notification ID: $notificationId")
            } else {
                Logger.d("$tag: setClickIntent() : Could not create launch intent for package: ${context.packageName}")
            }
        } catch (e: Exception) {
            Logger.e("$tag: setClickIntent() : Error setting click intent: ${e.message}")
        }
    }
}
