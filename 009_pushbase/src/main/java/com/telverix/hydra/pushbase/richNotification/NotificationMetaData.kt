package com.telverix.hydra.pushbase.richNotification

import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

/**
 * holds data for further processing of notifications by template SDK
 */
data class NotificationMetaData(
    val payload: NotificationPayload,
    val notificationBuilder: NotificationCompat.Builder,
    val clickIntent: Intent,
    val notificationId: Int,
    val bitmapList: List<Bitmap> = emptyList()
)
