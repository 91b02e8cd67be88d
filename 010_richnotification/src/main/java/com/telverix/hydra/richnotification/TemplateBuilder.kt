/*
 * Picks a concrete builder from the payload's expanded style and runs it. Big picture builds a
 * collapsed view and then an expanded view. The three carousel styles share one carousel builder,
 * and video has its own builder. The chosen builder is stored so a later dismissal can be
 * forwarded to it. Any other style, including none, builds nothing and leaves that field
 * unchanged.
 */
package com.telverix.hydra.richnotification

import android.content.Context

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.notification.model.STYLE
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.pushbase.richNotification.TemplateBuilderInterface
import com.telverix.hydra.richnotification.builder.CarouselTemplateBuilder
import com.telverix.hydra.richnotification.builder.CollapsedTemplateBuilder
import com.telverix.hydra.richnotification.builder.ExpandedTemplateBuilder
import com.telverix.hydra.richnotification.builder.RichNotificationBuilder
import com.telverix.hydra.richnotification.builder.VideoTemplateBuilder

/**
 * Builds the template notification for the payload's style.
 * */
class TemplateBuilder : TemplateBuilderInterface {

    /**
     * Only a big-picture, carousel or video build sets this field, and reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var richNotificationBuilder: RichNotificationBuilder
    /**
     * Exceptions are logged and rethrown here, so the handler does not report success when a
     * builder fails.
     */
    suspend fun buildTemplate(context: Context, metaData: NotificationMetaData) {
        try {
            Logger.v("buildTemplate() : Will attempt to build template. ${metaData.notificationId}")

            // The name is always image banner, whatever the style, and only the big-picture
            // builders receive it.
            val template =  Template(templateName = TemplateName.TEMPLATE_NAME_IMAGE_BANNER)

            when(metaData.payload.notificationExpandedDetails?.style){
                STYLE.BIG_PICTURE -> {
                    richNotificationBuilder =  CollapsedTemplateBuilder(context,template,metaData)
                    richNotificationBuilder.build()

                    // The expanded view is built without replacing the collapsed builder
                    ExpandedTemplateBuilder(context,template,metaData).build()
                }
                STYLE.MANUAL_CAROUSEL,
                STYLE.FILMSTRIP_CAROUSEL,
                STYLE.AUTO_CAROUSEL -> {

                    richNotificationBuilder =  CarouselTemplateBuilder(context,metaData)
                    richNotificationBuilder.build()

                }
                STYLE.VIDEO ->
                {

                    richNotificationBuilder =  VideoTemplateBuilder(context,metaData)
                    richNotificationBuilder.build()

                }
                else -> {}

            }




        }

        catch(ex : Exception){
            Logger.v("tag buildTemplate() : $ex" )
            throw ex

        }

    }
    /**
     * This works only after a build that set richNotificationBuilder. After a build whose style
     * left it unset, such as BIG_TEXT, the lateinit access throws.
     */
    override fun notificationIsDismissed(context: Context) {
        richNotificationBuilder.notificationIsDismissed(context)
    }

}
