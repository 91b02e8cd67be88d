package com.telverix.hydra.richnotification.builder

import android.content.Context
import android.net.Uri
import com.bumptech.glide.Glide
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData

class VideoTemplateBuilder(
    private val context: Context,
    private val metaData: NotificationMetaData,
) : RichNotificationBuilder {

    override suspend fun build(): Boolean{
        val notificationExpandedDetails = metaData.payload.notificationExpandedDetails
        // Only the first media entry is used. Without a url, no notification is built.
        val url = notificationExpandedDetails?.media?.firstOrNull()?.url ?: return false

        // Grab the video frame at 3 seconds as the banner image
        val bitmap =
            Glide.with(context)
                .asBitmap()
                .load(Uri.parse(url))
                .frame(3000000)
                .submit()
                .get()
        ImageBannerBuilder(context, metaData).buildExpandedImageBanner(thumbnail = bitmap)
        return true
    }
}
