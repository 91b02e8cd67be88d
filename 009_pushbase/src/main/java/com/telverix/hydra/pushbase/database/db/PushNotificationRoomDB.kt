package com.telverix.hydra.pushbase.database.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.telverix.hydra.pushbase.database.dao.PushNotificationDao
import com.telverix.hydra.pushbase.database.entity.PushNotificationEntity

@Database(
    entities = [PushNotificationEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Schema version 1 with no migrations; changing the entity needs a version bump and migration or
 * existing installs will fail to open.
 */
internal abstract class PushNotificationRoomDB : RoomDatabase() {
    abstract fun pushNotificationDao(): PushNotificationDao

    companion object {
        @Volatile
        private var INSTANCE: PushNotificationRoomDB? = null

        fun getDatabase(context: Context): PushNotificationRoomDB {
            // Double-checked locking: the volatile read skips the lock once built, and the second
            // check inside synchronized keeps racing first callers from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // Uses the application context so the singleton does not hold an Activity alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    PushNotificationRoomDB::class.java,
                    "push_notification_db"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
