package com.telverix.hydra.pushbase.richNotification

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

/**
 * When the rich notification module is absent, handler stays null and every call falls back to
 * false or does nothing.
 */
object RichNotificationManager {
    var handler: RichNotificationHandler? = null
        private set

    // hash map of TemplateBuilder used for building notifications. TemplateBuilder classes performs
    // the notification dismissal of corresponding templates
    private val activeTemplateBuilder = mutableMapOf<Int, TemplateBuilderInterface?>()

    // loads the rich notification handler on RichNotificationManager initialisation
    init {
        // Runs once on first access of this object; loadHandler can be called again to retry.
        loadHandler()
    }

    @VisibleForTesting
    fun loadHandler() {
        // Any failure to find or instantiate the class leaves handler unchanged instead of
        // crashing.
        try {
            handler =
                Class.forName("com.telverix.hydra.richnotification.RichNotificationHandlerImpl").newInstance() as RichNotificationHandler
        } catch (exception: Exception) {
            Logger.v("loadHandler() : RichNotification module not found.")
        }
    }

    fun isTemplateSupported(context: Context, notificationPayload: NotificationPayload): Boolean {
        return handler?.isTemplateSupported(context, notificationPayload) ?: false
    }

    suspend fun buildTemplate(context: Context, metaData: NotificationMetaData): Boolean {
        val building = handler?.buildTemplate(context, metaData) ?: false
        // each notification template has its corresponding TemplateBuilder. TemplateBuilder performs
        // notification dismissal. Here we are mapping each notificationId with the TemplateBuilder
        // that built it last, so a reused id never reaches an earlier notification's builder
        activeTemplateBuilder[metaData.notificationId] = handler?.getTemplateBuilder()
        return building
    }

    fun hasModule() : Boolean {
        return handler != null
    }

    /**
     * notifies the corresponding template builder about notification dismissal
     */
    fun notificationIsDismissed(context: Context, notificationPayload: NotificationPayload) {
        // Uses 0 when the payload has no id, which matches any builder stored under id 0.
        val notId = notificationPayload.payload.getInt("HYDRA_NOTIFICATION_ID", 0)
        // this returns the TemplateBuilder that was used to build the dismissed notification.
        activeTemplateBuilder[notId]?.notificationIsDismissed(context)
    }
}
