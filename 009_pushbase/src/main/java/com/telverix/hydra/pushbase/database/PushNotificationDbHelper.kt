/*
 * Declares the suspend operations that the push module uses to store, list, check and remove saved
 * push notifications, each keyed by its scope string.
 */
package com.telverix.hydra.pushbase.database

import com.telverix.hydra.pushbase.database.entity.PushNotificationEntity

internal interface PushNotificationDbHelper {
    suspend fun getAllNotifications(limit: Int): List<PushNotificationEntity>
    suspend fun insertNotification(notification: PushNotificationEntity)
    suspend fun deleteNotificationWithScope(scope: String)
    suspend fun deleteAllNotifications()
    suspend fun doesNotificationExistInDatabase(scope: String): Boolean
}
