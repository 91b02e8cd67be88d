/*
 * Builds the expanded view of a rich notification from a template name, handling only the
 * image-banner template. Unlike the collapsed builder it does not implement
 * RichNotificationBuilder, so it has no dismissal hook.
 */
package com.telverix.hydra.richnotification.builder

import android.content.Context
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.richnotification.Template
import com.telverix.hydra.richnotification.TemplateName

class ExpandedTemplateBuilder(private val context: Context, private val template: Template, private val metaData: NotificationMetaData) {

    suspend fun build(): Boolean {
         return when(template.templateName){
            TemplateName.TEMPLATE_NAME_IMAGE_BANNER -> {
                ImageBannerBuilder(context,metaData).buildExpandedImageBanner()
            }
            else -> {
                Logger.v("build() : Given expanded type not supported. Type: ${template.templateName}")
                false
            }
        }
    }
}
