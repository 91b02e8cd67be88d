/*
 * Adapts the push module's rich-notification interface to this module. buildTemplate creates a
 * TemplateBuilder and returns false if any exception escapes it. isTemplateSupported filters
 * payloads by their expanded style. Dismissal goes to the most recently built builder, so
 * getTemplateBuilder and notificationIsDismissed need an earlier buildTemplate call.
 */
package com.telverix.hydra.richnotification

import android.content.Context

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.notification.model.STYLE
import com.telverix.hydra.pushbase.richNotification.NotificationMetaData
import com.telverix.hydra.pushbase.richNotification.RichNotificationHandler
import com.telverix.hydra.pushbase.richNotification.TemplateBuilderInterface

class RichNotificationHandlerImpl : RichNotificationHandler {

    private lateinit var templateBuilder: TemplateBuilder

    override fun getTemplateBuilder(): TemplateBuilderInterface = templateBuilder



    override suspend fun buildTemplate(context: Context, metaData: NotificationMetaData): Boolean {
        try {
            Logger.v(" RichNotificationHandlerImpl buildTemplate() : Will attempt to build template.")
            // Each call replaces the earlier builder, so a later dismissal reaches only the latest
            // one.
            templateBuilder =  TemplateBuilder()
            templateBuilder.buildTemplate(context, metaData)

        }
        catch (ex : Exception){
            Logger.v("RichNotificationHandlerImpl buildTemplate() : $ex")
            return false
        }
        return true
    }

    override fun isTemplateSupported(context: Context, payload: NotificationPayload): Boolean {
        // A missing expanded section or style gives false; for example, BIG_PICTURE gives true and
        // BIG_TEXT gives false.
        return payload.notificationExpandedDetails?.style?.let {
            it != STYLE.BIG_TEXT
        }?: false
    }

    override fun notificationIsDismissed(context: Context) {
        templateBuilder.notificationIsDismissed(context)
    }
}
