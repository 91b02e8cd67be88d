/*
 * Builds the collapsed view of a rich notification from a template name. Only the image-banner
 * template is handled; any other name is logged and reported as unsupported by returning false, so
 * callers can fall back to other handling.
 */
package com.telverix.hydra.richnotification.builder

import android.content.Context
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.richnotification.Template
import com.telverix.hydra.richnotification.TemplateName

class CollapsedTemplateBuilder(private val context: Context, private val template: Template, private val metaData: NotificationMetaData) :
    RichNotificationBuilder {

    override suspend fun build(): Boolean {
        return when(template.templateName){
            TemplateName.TEMPLATE_NAME_IMAGE_BANNER -> {
                ImageBannerBuilder(context,metaData).buildCollapsedImageBanner()
            }
            else -> {
                Logger.v("build() : Given collapsed type not supported. Type: ${template.templateName}")
                false
            }
        }
    }

    /**
     * Dismissal has no extra work here and defers to the interface's default behaviour.
     */
    override fun notificationIsDismissed(context: Context) {
        super.notificationIsDismissed(context)
    }

}
