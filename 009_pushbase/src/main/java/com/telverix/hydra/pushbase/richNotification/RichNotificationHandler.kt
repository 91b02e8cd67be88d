package com.telverix.hydra.pushbase.richNotification

import android.content.Context
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

/**
 * Implemented by the optional rich notification module and loaded by reflection in
 * RichNotificationManager.
 */
interface RichNotificationHandler {
    /**
     * Responsible for checking the template.
     *
     * @param notificationPayload
     *
     * @return {@code true} if SDK can handle it otherwise {@code false}
     */
    fun isTemplateSupported(context: Context, notificationPayload: NotificationPayload) : Boolean

    /**
     * Responsible for building templates.
     *
     * @param context
     * @param metaData
     */
    suspend fun buildTemplate(context: Context, metaData: NotificationMetaData) : Boolean

    /**
     * fetches template SDK's template builder instance
     */
    fun getTemplateBuilder() : TemplateBuilderInterface
    /**
     * Called when a notification built through this handler is dismissed.
     */
    fun notificationIsDismissed(context: Context)
}
