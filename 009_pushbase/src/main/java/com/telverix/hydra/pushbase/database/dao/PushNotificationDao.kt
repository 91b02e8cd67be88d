/*
 * Room DAO whose annotated SQL backs the store: reads are capped by a limit and come oldest first,
 * inserts skip any scope that is already stored, and deletes remove either one scope or the whole
 * table.
 */
package com.telverix.hydra.pushbase.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.telverix.hydra.pushbase.database.entity.PushNotificationEntity

@Dao
internal interface PushNotificationDao {
    /**
     * created_at holds text, so ASC sorts by string comparison and not by parsed time.
     */
    @Query("SELECT * FROM  PushNotificationEntity ORDER BY created_at ASC LIMIT :limit")
    suspend fun getAllNotifications(limit: Int): List<PushNotificationEntity>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNotification(notification: PushNotificationEntity)

    @Query("DELETE FROM PushNotificationEntity WHERE scope = :scope")
    suspend fun deleteNotificationWithScope(scope: String)

    @Query("DELETE FROM PushNotificationEntity")
    suspend fun deleteAllNotifications()

    @Query("SELECT * FROM  PushNotificationEntity WHERE scope = :scope")
    suspend fun getNotificationWithScope(scope: String): PushNotificationEntity?

}
