/*
 * Turns incoming push bundles into posted Android notifications and handles the later dismiss, tap
 * and action-button events for them. onMessageReceived parses and validates the bundle and logs
 * delivery. For a new message it drops duplicates, may insert an inbox row and tells listeners. It
 * then checks permission, picks a notification id under the mutex, downloads carousel images into
 * a per-id cache, and builds the notification through NotificationBuilder and, when supported,
 * RichNotificationManager. It posts the result under the tag "hydra_<scope>". trackingManager is
 * assigned only by onMessageReceived, so the click and dismiss callbacks log through whatever
 * manager the latest message set, and through none if no message has arrived on this instance.
 */
package com.telverix.hydra.pushbase

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.action.RedirectionHandler
import com.telverix.hydra.pushbase.analytics.PushBaseTrackingManager
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.notification.NotificationBuilder
import com.telverix.hydra.pushbase.notification.NotificationPayloadParser
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.notification.model.STYLE
import com.telverix.hydra.pushbase.permissions.PermissionHandler
import com.telverix.hydra.pushbase.repository.LocalRepositoryImpl
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.pushbase.richNotification.RichNotificationManager
import com.telverix.hydra.pushbase.utils.Util
import com.telverix.hydra.pushbase.utils.ValidationUtil
import com.telverix.hydra.pushbase.video.VideoTemplateActivity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * Handles one push pipeline for all messages; every listener in the list gets each callback, in
 * list order, and the list can be swapped because it is a var.
 */
internal class PushMessageHandler(var listener: List<HydraPushNotificationListener>) {
    private val tag = "PushMessageHandler"

    /**
     * Serializes id allocation, the last-shown scope and bitmapList across concurrently running
     * onMessageReceived coroutines; a kotlinx Mutex is not reentrant, so the separate withLock
     * blocks below must stay unnested.
     */
    private val mutex = Mutex()
    /**
     * Keeps the received-event logging of concurrent messages from interleaving, including callers
     * on different threads.
     */
    private val dlrLock = Any()

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var trackingManager: PushBaseTrackingManager? = null
    /**
     * Caches downloaded carousel bitmaps by notification id so re-renders of the same notification
     * can skip downloading; nothing in this class removes entries.
     */
    private val bitmapList = mutableMapOf<Int, ArrayList<Bitmap>>()

    suspend fun onMessageReceived(
        context: Context,
        payload: Bundle,
        isFromPullRoute: Boolean = false
    ) {

        // Refreshed on every message, so the later click and dismiss callbacks use the manager
        // fetched here.
        trackingManager = HydraPushBaseManager.getTrackingManager(context)

        Logger.v("onMessageReceived(): Bundle reached MessageHandler $payload ${mutex.hashCode()}")
        // Each message is processed with its own payload: messages arrive in coroutines of their own.
        val notificationPayload = try {
            // A parse failure ends handling with only a log line: nothing is tracked, stored or
            // shown.
            NotificationPayloadParser().parsePayload(payload, isFromPullRoute)
        } catch (e: Exception) {
            Logger.v("Parsing exception: ${e.message} with payload : $payload")
            return
        }
        Logger.v("onMessageReceived(): Parsed payload $notificationPayload")
        // The flag's value is used as read: a missing key or true takes the new-message path
        // (dedupe, inbox, listeners, fresh id), and false takes the re-render path, which reuses
        // the stored id.
        val isNewNotification = notificationPayload.payload.getBoolean("isReNotification", true)
        if (!ValidationUtil.isValidPayload(
                context,
                notificationPayload
            )
        ) {
            Logger.v("$tag onMessageReceived() : Not a valid payload.")
            return
        }


        // Delivery is logged only once per message, on the new-message path, and before any check
        // that could still drop it.
        if (isNewNotification) {
            synchronized(dlrLock) {
                Logger.d("DLR: Logging notification received for scope: ${notificationPayload.scope}")
                trackingManager?.logNotificationRecieved(notificationPayload)
                Logger.d("DLR: Successfully processed notification received event for scope: ${notificationPayload.scope}")
            }
        }


        // When display metadata is missing, processing stops, and a rejection is recorded only on
        // the re-render path.
        if (!ValidationUtil.hasMetaDataForShowingPush()) {
            if (!isNewNotification) {
                trackingManager?.logNotificationRejected(
                    notificationPayload,
                    "APP_ICON_IS_NOT_PROVIDED"
                )
            }
            Logger.v("$tag onMessageReceived() : required meta to display push is missing")
            return
        }


        val dbManager = HydraPushBaseManager.getDBManager(context)
        // If no database manager is available, the message counts as unseen and continues.
        val doesNotificationExistInDatabase: Boolean =
            dbManager?.doesMessageExistInDatabase(
                scope = notificationPayload.scope,
                cuid = notificationPayload.cuid,
                accountId = notificationPayload.accountId
            ) ?: false

        if (isNewNotification) {
            // A message whose scope, cuid and accountId already exist in the database is logged as
            // ignored and stops before inbox, listeners and display.
            if (doesNotificationExistInDatabase) {
                trackingManager?.logNotificationIgnored(notificationPayload)
                Logger.v("$tag $notificationPayload \n notification is already shown for cuid: ${notificationPayload.cuid}, accountId: ${notificationPayload.accountId}")
                return
            }
            // The inbox row is written only for the two listed user states; an unset state reads
            // as the empty default and skips it.
            val userState = SharedPrefsHelper.read("USER_STATE", "")
            val isInboxSupported = userState == "MERGED" ||
                    userState == "LEGACY_REGISTERED"
            if (isInboxSupported) {
                HydraPushBaseManager.getDBManager(context)?.insertInboxMessage(notificationPayload.mapToInboxEntity())
                Logger.d("$tag Inbox message inserted: userState=$userState")
            } else {
                Logger.d("$tag Inbox insert skipped: userState=$userState")
            }
            // Listeners hear about the message before the permission check, so they are told even
            // when it is never displayed.
            listener.forEach { it.onNotificationReceived(context, notificationPayload) }
        }

        // This runs after the inbox insert, so a message can land in the inbox while its
        // notification is rejected for missing permission.
        if (!PermissionHandler.isNotificationEnabled(context)) {
            trackingManager?.logNotificationRejected(
                notificationPayload,
                "PERMISSION_NOT_GRANTED"
            )
            Logger.v("onMessageReceived(): User has not granted permission to show the notification with payload $payload")
            return
        }

        val crossPlatformEnabled =
            HydraAPI.defaultConfig?.notificationConfig?.isCrossPlatformEnabled ?: false
        var notificationId:Int
        mutex.withLock {
            if (isNewNotification) {
                // Must run before storeLastShownScope, because it compares the incoming scope
                // against the previously stored one and cancels the old notification using the id
                // not yet incremented.
                val shouldUpdateNotificationId = handleShouldShowMultipleNotification(context, notificationPayload)
                LocalRepositoryImpl.storeLastShownScope(notificationPayload.scope)
                // A true result advances the stored counter, for example from 41 to 42; false
                // reuses 41, so the same tag and id replace the notification in the drawer.
                notificationId = getNotificationId(shouldUpdateNotificationId)
            } else {
                // A re-render (isNewNotification false) reuses the id it was first shown with, so
                // notify() below replaces the existing notification instead of adding one.
                notificationId =
                    notificationPayload.payload.getInt("HYDRA_NOTIFICATION_ID")
            }

            Logger.v("buildTemplate() : Message handler 1. notification id ${notificationId}")
            // Every intent built below carries the payload, so its id travels with it to the taps,
            // dismissals and re-renders that look it up there.
            notificationPayload.payload.putInt("HYDRA_NOTIFICATION_ID", notificationId)

            val notificationExpandedDetails = notificationPayload.notificationExpandedDetails
            val carouselImages = notificationExpandedDetails?.media

            // Downloads when the message is new or the media count differs from the cached count.
            // For example, with 3 media URLs where one download failed, the cache holds 2, so the
            // next re-render sees 3 != 2 and downloads again; with no media and no cache, both
            // sides are null and nothing happens.
            if (isNewNotification || carouselImages?.size != bitmapList[notificationId]?.size) {
                Logger.v("buildTemplate() : Message handler 2. isNewNotification${isNewNotification}")
                if (carouselImages != null) {
                    val bitmapListTemp = ArrayList<Bitmap>()
                    for (carouselImage in carouselImages) {
                        // Downloads run while the mutex is held, so other messages wait at their
                        // own withLock until all images are fetched.
                        var bitmap = Util.downloadImageBitmap(carouselImage.url)
                        if (bitmap != null) {
                            // Landscape scaling is applied only on API 30 and below; a null result
                            // from scaling is skipped like a failed download.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                                bitmap = Util.scaleLandscapeBitmap(context, bitmap)
                            }
                            if (bitmap != null) {
                                bitmapListTemp.add(bitmap)
                            }
                        }
                    }
                    // The whole list for this id is replaced, never appended to, so the cache
                    // always reflects the latest media set.
                    bitmapList[notificationId] = bitmapListTemp
                    Logger.v("buildTemplate() : Message handler 3. bitmap" + bitmapList)
                }
            }

            Logger.v("$tag getNotificationId()  generated $notificationId notificationId $mutex")
        }

        // Built outside the lock from the id fixed above, so the tap intent carries the same id
        // that notify() uses.
        val finalIntent = getRedirectIntent(context, notificationPayload, notificationId)
        val notificationBuilder = NotificationBuilder(
            context = context,
            notificationPayload = notificationPayload,
            notificationId = notificationId,
            actionIntent = finalIntent,
            isCrossPlatform = crossPlatformEnabled
        )
        val notificationCompatBuilder = notificationBuilder.buildNotification()

        // Re-renders are posted silently so an update to a visible notification does not alert
        // again, while new messages may sound.
        if (!isNewNotification) {
            notificationCompatBuilder.setSilent(true)
        } else {
            notificationCompatBuilder.setSilent(false)
        }
        // The timestamp is reset to now on every post, re-renders included.
        notificationCompatBuilder.setWhen(Clock.System.now().toEpochMilliseconds())

        // Check if rich template is supported and handle it before final notification display
        if (RichNotificationManager.hasModule()) {
            if (RichNotificationManager.isTemplateSupported(context, notificationPayload)) {
                // The cache is read under the lock because another coroutine may be replacing the
                // list for an id at the same moment; this copy is only logged.
                val currentBitmapList = mutex.withLock {
                    bitmapList[notificationId]
                }

                Logger.d("buildTemplate() : Message handler 4. bitmap${currentBitmapList}")
                try {
                    // Pass the downloaded bitmap from NotificationBuilder to avoid re-downloading
                    val downloadedBitmap = notificationBuilder.downloadedBitmap
                    Logger.d("buildTemplate() : Reusing downloaded bitmap for rich template: ${if (downloadedBitmap != null) "Available" else "Not available"}")

                    // Create bitmap list - prioritize downloadedBitmap if available, except for
                    // carousels, which show the media images
                    val isCarousel = notificationPayload.notificationExpandedDetails?.style in
                        listOf(STYLE.MANUAL_CAROUSEL, STYLE.AUTO_CAROUSEL, STYLE.FILMSTRIP_CAROUSEL)
                    // For example, a single-image style with a bitmap from NotificationBuilder
                    // passes that one bitmap, while a carousel always passes a copy of the cached
                    // media list, or an empty list if none was cached.
                    val bitmaps = if (downloadedBitmap != null && !isCarousel) {
                        Logger.d("buildTemplate() : Using NotificationBuilder bitmap for notification $notificationId")
                        listOf(downloadedBitmap)
                    } else {
                        Logger.d("buildTemplate() : NotificationBuilder bitmap not available for notification $notificationId, checking bitmapList")
                        mutex.withLock {
                            bitmapList[notificationId]?.toList() ?: emptyList()
                        }
                    }

                    Logger.d("buildTemplate() : Final bitmaps count for template: ${bitmaps.size}")

                    val data = NotificationMetaData(
                        payload = notificationPayload,
                        notificationBuilder = notificationCompatBuilder,
                        clickIntent = finalIntent,
                        notificationId = notificationId,
                        bitmapList = bitmaps
                    )
                    // The boolean result is only logged; whether it succeeds or throws, the
                    // builder is still posted below as a standard notification.
                    val richTemplateSuccess = RichNotificationManager.buildTemplate(context, data)

                    Logger.d("buildTemplate() : Rich notification template build result: $richTemplateSuccess")

                } catch (e: Exception) {
                    Logger.e("buildTemplate() : Rich notification template failed with exception: $e")
                    Logger.e("buildTemplate() : Falling back to standard notification")
                }
            }

        }

        // Supported rich templates are raised to high priority before the first post.
        if (RichNotificationManager.hasModule()) {
            if (RichNotificationManager.isTemplateSupported(context, notificationPayload)) {
                Logger.d("buildTemplate() : Setting high priority for rich notification to ensure immediate display")
                notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            }
        }

        // The builder is built once here and again after the channel check below, so changes made
        // in between appear only in the second post.
        val notification: Notification = notificationCompatBuilder.build()
        val notificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        Logger.d("buildTemplate() : Displaying notification with ID: $notificationId")
        // Tag plus id identify the posted notification; every cancel in this class rebuilds the
        // same "hydra_<scope>" tag so that it matches.
        val notificationTag = "hydra_${notificationPayload.scope}"
        Logger.d("buildTemplate() : Channel ID: ${notificationPayload.channelId}")
        Logger.d("buildTemplate() : Notifications enabled: ${PermissionHandler.isNotificationEnabled(context)}")

        // This channel lookup only feeds the log; nothing here depends on the channel's existence
        // or importance.
        android.os.Build.VERSION.SDK_INT.let { sdkVersion ->
            if (sdkVersion >= android.os.Build.VERSION_CODES.O
            ) {
                val channel =
                    notificationManager.getNotificationChannel(notificationPayload.channelId)
                Logger.d("buildTemplate() : Channel exists: ${channel != null}, importance: ${channel?.importance}")
            }
        }

        // Posting with an existing tag and id replaces that notification instead of adding
        // another.
        notificationManager.notify(notificationTag, notificationId, notification)
        Logger.d("buildTemplate() : Notification displayed successfully with tag: $notificationTag")

        // Ensure rich notifications are displayed immediately
        if (RichNotificationManager.hasModule()) {
            if (RichNotificationManager.isTemplateSupported(context, notificationPayload)) {
                try {
                    // Set high priority and show immediately for rich notifications

                    Logger.d("buildTemplate() : Applying rich notification display enhancement")

                    // Rebuild notification with rich notification optimizations
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A null or blank channel id falls back to "default" for this lookup only.
                        val channelId = notificationPayload.channelId?.takeIf { it.isNotBlank() } ?: "default"
                        val channel = notificationManager.getNotificationChannel(channelId)
                        // The channel is re-registered only when it exists and its importance is
                        // below high; a missing channel is left alone.
                        if (channel != null && channel.importance < NotificationManager.IMPORTANCE_HIGH) {
                            Logger.d("buildTemplate() : Boosting notification channel importance for rich notification")

                            val highPriorityChannel =
                                NotificationChannel(
                                    channelId,
                                    channel.name ?: "Rich Notifications",
                                    NotificationManager.IMPORTANCE_HIGH
                                ).apply {
                                    description = channel.description
                                    enableLights(true)
                                    enableVibration(true)
                                    setShowBadge(true)
                                }
                            // The replacement reuses the channel id, keeps its name and
                            // description, and asks for high importance with lights, vibration and
                            // a badge.
                            notificationManager.createNotificationChannel(highPriorityChannel)
                        }
                    }

                    // Notify again with enhanced priority
                    val enhancedNotification = notificationCompatBuilder
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build()
                    // Any failure in this block is logged only; the first post from above stays in
                    // place.
                    notificationManager.notify(notificationTag, notificationId, enhancedNotification)
                    Logger.d("buildTemplate() : Rich notification display enhancement applied successfully")
                } catch (e: Exception) {
                    Logger.e("buildTemplate() : Rich notification enhancement failed: ${e.message}")
                }
            }
        }

        // Only new messages count as shown, so re-renders never fire onNotificationShown.
        if (isNewNotification) {
            trackingManager?.logNotificationShown(notificationPayload)
            listener.forEach { it.onNotificationShown(context, notificationPayload) }
        }
    }

    // Requires MUTEX external locking
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getNotificationId(update: Boolean): Int {
        // Reads the stored counter and, when update is true, increments and persists it; for
        // example, a stored Int.MAX_VALUE - 1 becomes Int.MAX_VALUE and wraps to 0.
        var notificationId = LocalRepositoryImpl.getNotificationId()
        if (update) {
            notificationId++
            if (notificationId == Int.MAX_VALUE) {
                notificationId = 0
            }
            LocalRepositoryImpl.storeNotificationId(notificationId)
        }
        return notificationId
    }

    /**
     * Returns true, meaning allocate a new id, when multiple notifications are enabled or the
     * scope differs from the last shown one. In the second case it also cancels the earlier
     * notification, so only one stays in the drawer. Returns false for a repeat scope with the
     * setting off, so the caller reuses the id and replaces in place.
     */
    private fun handleShouldShowMultipleNotification(context: Context, notificationPayload: NotificationPayload): Boolean {

        val showMultipleNotification =
            HydraAPI.defaultConfig?.notificationConfig?.isMultipleNotificationInDrawerEnabled ?: false
        var shouldReplaceNotification = showMultipleNotification
        if (!shouldReplaceNotification) {
            val lastShownScope = LocalRepositoryImpl.getLastShownScope()

            if (lastShownScope != notificationPayload.scope) {
                Logger.v("$tag onMessageReceived() : showMultipleNotification is disabled, cancelling notification update.")
                shouldReplaceNotification = true
                val notificationManager =
                    context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // An empty stored scope means no tag is known, so the cancel falls back to the id
                // alone, which matches only a notification posted without a tag.
                if (lastShownScope.isNotEmpty()) {
                    // Cancel previous notification using tag + id
                    val previousNotificationTag = "hydra_$lastShownScope"
                    notificationManager.cancel(previousNotificationTag, LocalRepositoryImpl.getNotificationId())
                    Logger.v("Cancelled previous notification with tag $previousNotificationTag and id ${LocalRepositoryImpl.getNotificationId()}")
                } else {
                    // Fallback: cancel by id only
                    notificationManager.cancel(LocalRepositoryImpl.getNotificationId())
                    Logger.v("Cancelled previous notification with id ${LocalRepositoryImpl.getNotificationId()} (no tag - fallback)")
                }

            }
        }
        return shouldReplaceNotification
    }


    @RestrictTo(RestrictTo.Scope.LIBRARY)
    internal fun getRedirectIntent(context: Context, notificationPayload: NotificationPayload, notificationId: Int): Intent {

        val notificationExpandedDetails = notificationPayload.notificationExpandedDetails
        val style = notificationExpandedDetails?.style

        // VIDEO-style payloads open VideoTemplateActivity on tap; every other style opens
        // PushActionActivity.
        val pIntent = if (style == STYLE.VIDEO) VideoTemplateActivity::class.java else PushActionActivity::class.java
        val intent = Intent(context, pIntent)
        // A timestamp action keeps each intent distinct under Intent.filterEquals, which ignores
        // extras, so PendingIntents built from different notifications are not merged.
        intent.action = "" + Clock.System.now().toEpochMilliseconds()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // These extras are read back on click; dismissNotificationAfterClick uses the id and the
        // payload's scope to rebuild the same tag and id.
        intent.putExtra("HYDRA_NOTIFICATION_PAYLOAD", notificationPayload)
        intent.putExtra("HYDRA_NOTIFICATION_ID", notificationId)
        return intent
    }


    internal fun onNotificationDismissed(
        context: Context,
        payload: NotificationPayload
    ) {
        // Logs the dismissal, then tells listeners and the rich module, in that order.
        trackingManager?.logNotificationDismissed(payload)
        listener.forEach { it.onNotificationDismissed(context, payload) }

        RichNotificationManager.notificationIsDismissed(
            context = context,
            notificationPayload = payload
        )
    }

    internal fun dismissNotificationAfterClick(context: Context, payload: Bundle) {
        try {
            // A missing id reads as -1, and only positive ids lead to a cancel.
            val notificationId = payload.getInt("HYDRA_NOTIFICATION_ID", -1)
            Logger.v("dismissNotificationAfterClick() : Attempting to dismiss notification with id $notificationId")

            // Only dismiss if we have a valid notification ID
            if (notificationId > 0) {
                val notificationManager =
                    context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                // Try to get the scope from payload to use proper tag
                val notificationPayload = payload.getParcelable<NotificationPayload>("HYDRA_NOTIFICATION_PAYLOAD")
                // With the payload present, the tag is rebuilt from its scope to match notify();
                // without it, only an id-only notification can be cancelled.
                if (notificationPayload != null) {
                    val notificationTag = "hydra_${notificationPayload.scope}"
                    notificationManager.cancel(notificationTag, notificationId)
                    Logger.v("Dismissing notification with tag $notificationTag and id $notificationId")
                } else {
                    // Fallback: dismiss by ID only
                    notificationManager.cancel(notificationId)
                    Logger.v("Dismissing notification with id $notificationId (no tag - fallback)")
                }
            } else {
                Logger.e("dismissNotificationAfterClick() : Invalid notification ID: $notificationId")
            }
        } catch (e: Exception) {
            Logger.v("$tag dismissNotificationAfterClick() : $e")
        }
    }

    internal fun onNotificationClick(activity: Activity, payload: NotificationPayload
    ) {
        // The click is logged and the rich module told before listeners run, so both happen even
        // when a listener takes over.
        trackingManager?.logNotificationClick(payload)
        val cta = payload.notificationBody.cta

        RichNotificationManager.notificationIsDismissed(
            context = activity,
            notificationPayload = payload
        )

        // The first listener that returns true ends handling: later listeners are not called and
        // default redirection does not run.
        listener.forEach {
            if (it.onNotificationClick(activity.applicationContext, payload, cta)) {
                Logger.v("$tag onNotificationClick() : Application handled redirection, will not process further.")
                return
            }
        }

        val redirectionHandler = RedirectionHandler()
        redirectionHandler.onHandleRedirection(activity, payload, cta)
    }


    internal fun onActionClick(activity: Activity, payload: NotificationPayload, cta: CTA) {
        trackingManager?.logNotificationClick(payload, cta)

        RichNotificationManager.notificationIsDismissed(
            context = activity,
            notificationPayload = payload
        )
        // any() stops at the first true result, with the same effect as the early return in
        // onNotificationClick: later listeners and RedirectionHandler are skipped.
        val redirectCalled = listener.any {
            it.onNotificationClick(activity.applicationContext, payload, cta) }
        if (redirectCalled) {
            Logger.v("$tag onActionClick() : Application handled redirection, will not process further.")
            return
        }

        val redirectionHandler = RedirectionHandler()
        redirectionHandler.onHandleRedirection(activity, payload, cta)
    }

    /**
     * Logout only logs; the id counter, last-shown scope and bitmap cache are left untouched.
     */
    internal fun onLogOut(context: Context) {
        Logger.v("PushMessageHandler onLogOut called")
    }
}
