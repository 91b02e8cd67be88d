/*
 * Builds the collapsed and expanded custom layouts of an image banner notification and sets them
 * on the metadata's notification builder. The collapsed view carries only the title and message.
 * The expanded view adds a picture, taken in order from a passed-in thumbnail, the first cached
 * bitmap in the metadata, or a download bounded by a ten-second timeout. When no picture is
 * obtained, the image view is hidden and the notification stays text-only. Each method catches
 * exceptions, logs them and returns false, and returns true once its view is attached.
 */
package com.telverix.hydra.richnotification.builder

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.pushbase.utils.Util
import com.telverix.hydra.richnotification.R

import kotlinx.coroutines.withTimeoutOrNull

/**
 * A builder class that constructs the image banner notifications using collapsed & expanded RemotesViews layouts.
 */

class ImageBannerBuilder(private val context: Context, private val metaData: NotificationMetaData) {

    /**
     * Method is used to build collapsed template.
     */

    fun buildCollapsedImageBanner(): Boolean {
        // Returns false instead of throwing if the RemoteViews can't be built. The collapsed view
        // is filled and attached to the notification builder as its custom content view.
        return try {
            Logger.v("buildCollapsedImageBanner() : Will try to build image banner template")
            // The collapsed layout becomes the builder's custom content view, the one shown before
            // the notification is expanded.
            val remoteView = RemoteViews(context.packageName, R.layout.collapsed_image_banner_layout)

            remoteView.setTextViewText(R.id.collapsed_notification_title, metaData.payload.notificationBody.title)
            remoteView.setTextViewText(R.id.collapsed_notification_info, metaData.payload.notificationBody.message)
            metaData.notificationBuilder.setCustomContentView(remoteView)
            return true
        } catch (e: Exception) {
            // Any exception from inflating the layout or setting text lands here and is reported
            // as false instead of propagating.
            Logger.v("buildCollapsedImageBanner() : $e")
            return false
        }
    }

    /**
     * Method is used to build expanded template.
     */

    suspend fun buildExpandedImageBanner(thumbnail: Bitmap? = null): Boolean {
        // Suspends only on the download path; the thumbnail and cached-bitmap paths complete
        // without suspending.
        return try {
            Logger.d("buildExpandedImageBanner() : Will try to build image banner template")
            val bigPictureView = RemoteViews(context.packageName, R.layout.expanded_image_banner_layout)

            bigPictureView.setTextViewText(R.id.notificationTitle, metaData.payload.notificationBody.title)
            bigPictureView.setTextViewText(R.id.notificationText, metaData.payload.notificationBody.message)
            // Caps the expanded message at four lines through the TextView's setMaxLines.
            bigPictureView.setInt(R.id.notificationText, "setMaxLines", 4)

            // The expanded-details image takes priority over the body image, and null or blank
            // values fall through, e.g. a blank expanded image with a set body image uses the body
            // image. The URL is read only when no bitmap was passed in or cached.
            val imageUrl = if (!metaData.payload.notificationExpandedDetails?.image.isNullOrBlank()) {
                metaData.payload.notificationExpandedDetails!!.image!!
            } else if (!metaData.payload.notificationBody.image.isNullOrBlank()) {
                metaData.payload.notificationBody.image!!
            } else {
                ""
            }

            // The thumbnail argument is checked first, so a caller that has already downloaded the
            // image avoids a second fetch.
            val downloadedBitmap = if (thumbnail != null) {
                Logger.d("buildExpandedImageBanner() : Using pre-downloaded bitmap from NotificationBuilder")
                thumbnail
            } else if (metaData.bitmapList.isNotEmpty()) {
                Logger.d("buildExpandedImageBanner() : Using bitmap from metadata cache")
                metaData.bitmapList.firstOrNull()
            } else {
                Logger.d("buildExpandedImageBanner() : No pre-downloaded bitmap available, downloading from URL: $imageUrl")
                val bitmapResult = try {
                    // withTimeoutOrNull gives up after 10000 ms and yields null; the download may
                    // retry up to 3 times within that window.
                    withTimeoutOrNull(10000) {
                        Util.downloadImageBitmap(imageUrl, maxRetries = 3)
                    }.also { bitmap ->
                        if (bitmap == null) {
                            Logger.w("buildExpandedImageBanner() : Image download timed out for rich template")
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("buildExpandedImageBanner() : Image download failed with exception: ${e.message}")
                    null
                }
                Logger.d("buildExpandedImageBanner() : Image download call completed, bitmap: ${if (bitmapResult != null) "SUCCESS" else "NULL"}")
                bitmapResult
            }

            // Handle the case when image download fails or times out
            if (downloadedBitmap != null) {
                Logger.d("buildExpandedImageBanner() : Image downloaded successfully, setting bitmap")
                // Visibility is set explicitly so the image view is shown whatever its default is
                // in the layout.
                bigPictureView.setViewVisibility(R.id.big_picture_imageview, android.view.View.VISIBLE)
                bigPictureView.setImageViewBitmap(R.id.big_picture_imageview, downloadedBitmap)
            } else {
                Logger.e("buildExpandedImageBanner() : Image download failed or null bitmap received")
                // Instead of failing the entire notification, show a text-only version
                Logger.e("buildExpandedImageBanner() : Hiding image view and continuing with text-only notification")
                // GONE removes the image view from the layout, leaving no empty space for it.
                bigPictureView.setViewVisibility(R.id.big_picture_imageview, android.view.View.GONE)
            }

            Logger.d("buildExpandedImageBanner() : Clearing existing notification style")
            // Clearing the style first drops any style the builder already carries before the
            // decorated custom style is applied.
            metaData.notificationBuilder.setStyle(null)
            
            Logger.d("buildExpandedImageBanner() : Setting custom big content view with DecoratedCustomViewStyle")
            metaData.notificationBuilder.setCustomBigContentView(bigPictureView)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            
            Logger.d("buildExpandedImageBanner() : Rich notification template applied successfully")
            return true
        } catch (e: Exception) {
            Logger.e("buildExpandedImageBanner() : Exception occurred: $e")
            // contentToString flattens the stack trace array into one string for the log.
            Logger.e("buildExpandedImageBanner() : Stack trace: ${e.stackTrace.contentToString()}")
            // Any exception here yields false, and the builder may already hold partial changes
            // such as a cleared style.
            return false
        }
    }
}
