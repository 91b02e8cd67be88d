package com.telverix.hydra.richnotification.builder

import android.content.Context

/**
 * Each rich template implements this to fill the notification built from its metadata.
 */
interface RichNotificationBuilder {
    /**
     * build a rich notification with the notification meta data.
     *
     * @return Boolean value true on successful execution
     */
    suspend fun build(): Boolean

    /**
     * Invoked when notification is dismissed.
     *
     * @param context
     */
    fun notificationIsDismissed(context: Context) {}
}
