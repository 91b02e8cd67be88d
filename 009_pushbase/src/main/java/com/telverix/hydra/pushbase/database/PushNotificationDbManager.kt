/*
 * Implements the storage contract by passing each call to the Room DAO of the injected database,
 * and fetches the DAO again on every call. Only the existence check adds logic of its own: it
 * turns a nullable lookup into a Boolean.
 */
package com.telverix.hydra.pushbase.database

import com.telverix.hydra.pushbase.database.db.PushNotificationRoomDB
import com.telverix.hydra.pushbase.database.entity.PushNotificationEntity

internal class PushNotificationDbManager(private val pushNotificationRoomDB: PushNotificationRoomDB) :
    PushNotificationDbHelper {
    override suspend fun getAllNotifications(limit: Int): List<PushNotificationEntity> {
        return pushNotificationRoomDB.pushNotificationDao().getAllNotifications(limit)
    }

    override suspend fun insertNotification(notification: PushNotificationEntity) {
        pushNotificationRoomDB.pushNotificationDao().insertNotification(notification)
    }

    override suspend fun deleteNotificationWithScope(scope: String) {
        pushNotificationRoomDB.pushNotificationDao().deleteNotificationWithScope(scope)
    }

    override suspend fun deleteAllNotifications() {
        pushNotificationRoomDB.pushNotificationDao().deleteAllNotifications()
    }

    override suspend fun doesNotificationExistInDatabase(scope: String): Boolean {
        // Returns true when a row with this scope is found; because scope is the primary key, at
        // most one row can match.
        return pushNotificationRoomDB.pushNotificationDao().getNotificationWithScope(scope) != null
    }
}
