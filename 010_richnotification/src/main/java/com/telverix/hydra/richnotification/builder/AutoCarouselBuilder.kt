/*
 * Builds an auto-advancing image carousel as the custom expanded view of a push notification, then
 * arranges for it to be refreshed by alarm. buildImageCarousel fills a RemoteViews with the title,
 * message, the image at the index carried in the payload and one dot per image, and stores it on
 * the notification builder held in the metadata. It then schedules a broadcast to
 * HydraPushReceiver about five seconds later, preferring an exact alarm and falling back to an
 * inexact one. stopImageShuffle cancels that pending broadcast. Callers call buildImageCarousel
 * before posting the notification and stopImageShuffle when it is dismissed.
 */
package com.telverix.hydra.richnotification.builder

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.HydraPushReceiver
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.pushbase.utils.AlarmPermissionUtils
import com.telverix.hydra.pushbase.utils.Util
import com.telverix.hydra.richnotification.R
import kotlinx.datetime.Clock

class AutoCarouselBuilder(
    private val context: Context ,private val metaData : NotificationMetaData,
) {

    private val handler = Handler(Looper.getMainLooper())

    private var currentIndex = 0
    /**
     * Delay in milliseconds between building the view and the scheduled carousel broadcast.
     */
    private val updateInterval = 5000L
    private var imageCount = 0
    private var isShuffling = false


    fun buildImageCarousel(): Boolean {

        val carouselImages = metaData.bitmapList
        // The index comes from the payload bundle rather than from this instance, so each build
        // shows whatever image the payload points at, with 0 when the key is absent.
        currentIndex = metaData.payload.payload.getInt("imageIndex", 0)

        val carouselRemoteView = RemoteViews(context.packageName, R.layout.push_carousel_landscape)
        carouselRemoteView.setTextViewText(R.id.notificationTitle, metaData.payload.notificationBody.title)
        carouselRemoteView.setTextViewText(R.id.notificationText, metaData.payload.notificationBody.message)
        carouselRemoteView.setInt(R.id.notificationText, "setMaxLines", 4)
        // The arrow views exist in the shared layout but are hidden because this carousel has no
        // manual navigation.
        carouselRemoteView.setViewVisibility(R.id.left, View.GONE)
        carouselRemoteView.setViewVisibility(R.id.right, View.GONE)

        val primaryCtaPendingIntent: PendingIntent = getPrimaryCtaPendingIntent()
        carouselRemoteView.setOnClickPendingIntent(R.id.carousel_landscape_image, primaryCtaPendingIntent)

        isShuffling = true                                                                                                        // Sets the flag to indicate that the shuffling process is active.
        // The view must be populated and attached to the notification builder before the alarm is
        // set, so the posted notification already shows the current image.
        updateImage(carouselRemoteView,carouselImages)                                                            // initial image setup
        scheduleNextUpdate(context,metaData)                                                                                               // scheduling the next update

        return true
    }

    @SuppressLint("MissingPermission")
    private fun updateImage(carouselRemoteView: RemoteViews,carouselImages:List<Bitmap?>) {
        // An empty list or an out-of-range index leaves the notification builder untouched and
        // only logs.
        if (carouselImages.isEmpty() || currentIndex < 0 || currentIndex >= carouselImages.size) {
            Logger.v("AutoCarouselBuilder: Invalid index $currentIndex for list size ${carouselImages.size}")
            return
        }
        val currentBitmap = carouselImages[currentIndex]
        // A null bitmap at the current index is skipped silently, so no content view or style is
        // set by this call.
        if (currentBitmap != null) {
            carouselRemoteView.setImageViewBitmap(R.id.carousel_landscape_image, currentBitmap)

            val primaryCtaPendingIntent: PendingIntent = getPrimaryCtaPendingIntent()
            carouselRemoteView.setOnClickPendingIntent(R.id.carousel_landscape_image, primaryCtaPendingIntent)

            // Dots are rebuilt on every update so the highlighted dot always matches currentIndex.
            setupDotIndicators(carouselRemoteView, carouselImages.size, currentIndex)

            val notificationBuilder = metaData.notificationBuilder
            notificationBuilder.setCustomBigContentView(carouselRemoteView)
            notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(currentBitmap))
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }
    }

    fun stopImageShuffle() {
        isShuffling = false
        stopCarousel(context,metaData.notificationId)
    }

    fun stopCarousel(context: Context,notificationId: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE makes getBroadcast return null when no matching alarm intent exists, so
        // cancel runs only if one was created earlier.
        val flags  = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = createCarouselPendingIntent(context,flags)
        pendingIntent?.let{
            alarmManager.cancel(it)
        }
    }

    /**
     * Alarm and cancel both go through here so they build the same intent; PendingIntent matching
     * uses the request code, the action and the target component, not the extras.
     */
    private fun createCarouselPendingIntent(context: Context,flags:Int):PendingIntent?{
        val intent = Intent(context, HydraPushReceiver::class.java).apply {
            action = "AUTO"
            putExtra("HYDRA_NOTIFICATION_PAYLOAD", metaData.payload)
            putExtra("HYDRA_NOTIFICATION_ID", metaData.notificationId)
        }

        // Using the notification id as the request code gives each notification its own alarm
        // intent, so carousels of different notifications do not cancel each other.
        return PendingIntent.getBroadcast(context, metaData.notificationId, intent, flags)
    }

    private fun getPrimaryCtaPendingIntent(): PendingIntent {
        val intent = Intent(context, PushActionActivity::class.java).apply {
            // A millisecond timestamp as the action makes intents built at different times unequal
            // under Intent.filterEquals, so each click intent stays distinct.
            action = "${Clock.System.now().toEpochMilliseconds()}"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("HYDRA_NOTIFICATION_PAYLOAD", metaData.payload)
            putExtra("HYDRA_NOTIFICATION_ID", metaData.notificationId)
            // The CTA extra is added only when the payload has one; without it the activity
            // receives just the payload and the id.
            metaData.payload.notificationBody.cta?.let {
                putExtra("HYDRA_NOTIFICATION_ACTION", it)
            }
        }
        return Util.getPendingIntentActivity(context, metaData.notificationId, intent)
    }

    private fun scheduleNextUpdate(context: Context, metaData: NotificationMetaData) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // FLAG_UPDATE_CURRENT lets a reschedule reuse the existing intent with fresh extras, and
        // setting an alarm with the same PendingIntent replaces the earlier one instead of adding
        // a second.
        val flags  = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        AlarmPermissionUtils.logExactAlarmStatus(context)

        // Without exact-alarm permission the inexact path is taken at once and the exact branch is
        // never tried.
        if (!AlarmPermissionUtils.canScheduleExactAlarms(context)) {
            Logger.v("AutoCarouselBuilder: Cannot schedule exact alarms. Exact alarm permission not granted.")
            scheduleInexactAlarm(context,metaData,alarmManager)
            return
        }

        val pendingIntent = createCarouselPendingIntent(context,flags)
        pendingIntent?.let{
            try {
                // setExactAndAllowWhileIdle lets the alarm fire during Doze on API 23 and up;
                // older versions only have setExact. Either way, a build at time T fires at T +
                // 5000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + updateInterval, it)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + updateInterval, it)
                }
                Logger.v("AutoCarouselBuilder: Successfully scheduled next update with exact alarm")
            } catch (se: SecurityException) {
                Logger.e("AutoCarouselBuilder: SecurityException when scheduling exact alarm: ${se.message}")
                scheduleInexactAlarm(context,metaData,alarmManager)
            } catch (e: Exception) {
                Logger.e("AutoCarouselBuilder: Exception when scheduling alarm: ${e.message}")
            }
        }
    }

    private fun scheduleInexactAlarm(context: Context, metaData: NotificationMetaData, alarmManager: AlarmManager) {
        val flags  = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = createCarouselPendingIntent(context,flags)
        pendingIntent?.let {
            try {
                // set() lets the system defer delivery, so the next broadcast may come later than
                // the five-second interval.
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + updateInterval,
                    it
                )
                Logger.v("AutoCarouselBuilder: Scheduled inexact alarm as fallback")
            } catch (e: Exception) {
                Logger.e("AutoCarouselBuilder: Failed to schedule inexact alarm: ${e.message}")
            }
        }
    }

    private fun setupDotIndicators(remoteViews: RemoteViews, totalItems: Int, currentPosition: Int) {
        // Clearing the container first keeps repeated updates from stacking extra dots.
        remoteViews.removeAllViews(R.id.dotsContainer)

        // Create dots for each item
        for (i in 0 until totalItems) {
            val dotView = RemoteViews(context.packageName, R.layout.dot_indicator_layout)
            // With totalItems 3 and currentPosition 1 the dots read unselected, selected,
            // unselected; slots holding a null bitmap still get a dot.
            val dotResId = if (i == currentPosition) R.drawable.dot_selected else R.drawable.dot_unselected
            dotView.setImageViewResource(R.id.dotImage, dotResId)
            if (i > 0) {
                // setViewLayoutMargin exists only from API 31, so on older versions the dots sit
                // without the 8dp start gap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    dotView.setViewLayoutMargin(R.id.dotImage, RemoteViews.MARGIN_START, 8f, TypedValue.COMPLEX_UNIT_DIP)
                }
            }
            remoteViews.addView(R.id.dotsContainer, dotView)
        }
    }
}
