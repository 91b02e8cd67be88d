/*
 * Picks the carousel implementation from the payload's expanded style and reports whether it built
 * a view. Only the auto carousel instance is kept, so dismissal can cancel its pending refresh
 * alarm.
 */
package com.telverix.hydra.richnotification.builder

import android.content.Context
import com.telverix.hydra.pushbase.notification.model.STYLE
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData

class CarouselTemplateBuilder(private val context: Context,private val metaData : NotificationMetaData) :RichNotificationBuilder {

    var autoCarouselBuilder:AutoCarouselBuilder? = null

    override suspend fun build(): Boolean {
        // A missing expanded-details object or any other style yields false, meaning no carousel
        // was built.
        return when(metaData.payload.notificationExpandedDetails?.style){
            STYLE.MANUAL_CAROUSEL -> {
                ManualCarouselBuilder(context = context,metaData = metaData).buildImageCarousel()
            }
            STYLE.FILMSTRIP_CAROUSEL -> {
                FilmStripCarouselTemplate(context = context,metaData = metaData).buildImageCarousel()
            }
            STYLE.AUTO_CAROUSEL -> {
                autoCarouselBuilder = AutoCarouselBuilder(context = context,metaData = metaData)
                // The instance is stored before building so notificationIsDismissed can reach it
                // even if the build returns false.
                autoCarouselBuilder!!.buildImageCarousel()
            }
            else -> {
                false
            }
        }
    }

    override fun notificationIsDismissed(context:Context) {
        // This does nothing unless this same object built an auto carousel.
        autoCarouselBuilder?.stopImageShuffle()
    }
}
