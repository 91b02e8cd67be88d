/*
 * Opens one shared Room database file, "hydra_db", and keeps it upgradable from schema version 1
 * through 9. getDatabase builds a single HydraRoomDB under a lock and registers a callback that
 * installs an InboxMessage pruning trigger on each create and open. It also chains eight
 * migrations, which Room applies in version order. Migration 2→3 also rewrites stored event and
 * inbox payloads through encryptData, which passes each string to SecurityUtil with the key from
 * XORCipher.
 */
package com.telverix.hydra.android.sdk.database.db

import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.database.dao.ClientSecretDao
import com.telverix.hydra.android.sdk.database.dao.InboxMessageDao
import com.telverix.hydra.android.sdk.database.dao.UserEventDao
import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.database.entity.ProfileEvent
import com.telverix.hydra.android.sdk.database.entity.UserEvent
import com.telverix.hydra.android.sdk.database.entity.UserProfile
import com.telverix.hydra.android.sdk.utils.XORCipher

import unnamed.SecurityUtil

/**
 * Version 9 must match the last migration's end version; a stored database at 6, for example, is
 * upgraded by running 6→7, 7→8 and 8→9 in turn.
 */
@Database(
    entities = [ProfileEvent::class, UserEvent::class, UserProfile::class, ClientSecret::class, InboxEntity::class],
    version = 9, exportSchema = false
)
abstract class HydraRoomDB : RoomDatabase() {

    abstract fun userEventDao(): UserEventDao
    abstract fun clientSecretDao(): ClientSecretDao
    abstract fun inboxMessageDao(): InboxMessageDao

    companion object {

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        @Volatile
        var INSTANCE: HydraRoomDB? = null

        fun getDatabase(context: Context, config: HydraConfig): HydraRoomDB {
            // Double-checked: the volatile read skips the lock once built, and the second read
            // inside the lock hands a caller that waited on it the instance built meanwhile. Later
            // calls ignore their context and config, so the first caller's settings stay in effect.
            return INSTANCE
                ?: synchronized(this) {
                    INSTANCE?.let { return it }
                    val instance = Room.databaseBuilder(
                        context.applicationContext, HydraRoomDB::class.java, "hydra_db"
                    ).addCallback(object : Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // Uses the config offset, or 250 when there is no notification-center
                            // config, as the number of newest inbox rows the trigger leaves alone.
                            createTrigger(db, config.notificationCenterConfig?.notificationCenterOffset ?: 250)
                        }

                        // onOpen runs on every open, so the trigger is rebuilt each time with the
                        // current config's offset, not only the one seen when the file was
                        // created.
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            super.onOpen(db)
                            createTrigger(db, config.notificationCenterConfig?.notificationCenterOffset ?: 250)
                        }
                    }).addMigrations(
                        MIGRATION_USER_EVENT_1_2(config.accountId),
                        MIGRATION_USER_EVENT_INBOX_MESSAGE__2_3,
                        MIGRATION_USER_EVENT_INBOX_MESSAGE__3_4,
                        MIGRATION_USER_EVENT_INBOX_MESSAGE__4_5,
                        MIGRATION_USER_EVENT_INBOX_MESSAGE__5_6,
                        MIGRATION_USER_EVENT_INBOX_MESSAGE__6_7,
                        MIGRATION_USER_EVENT_7_8,
                        MIGRATION_IDENTITY_HASH_8_9
                    )
                        .build()
                    // The instance is stored only after build returns, so the unlocked read never
                    // sees a half-configured instance.
                    INSTANCE = instance
                    instance
                }
        }

        /**
         * Dropping first lets both onCreate and onOpen call this repeatedly, since CREATE TRIGGER
         * fails when a trigger with that name already exists.
         */
        fun createTrigger(db: SupportSQLiteDatabase, offset : Int){
            db.execSQL("DROP TRIGGER IF EXISTS removeOldData")

            // LIMIT -1 OFFSET n selects every row after the n newest by created_at, compared as
            // text. With offset 250 and 260 rows, an insert deletes all rows whose scope matches
            // any of the 10 oldest, including newer rows that share such a scope.
            val query =
                """
        CREATE TRIGGER removeOldData 
        AFTER INSERT ON InboxMessage
        BEGIN
            DELETE FROM InboxMessage 
            WHERE scope IN (
                SELECT scope FROM InboxMessage 
                ORDER BY created_at DESC 
                LIMIT -1 OFFSET $offset
            );
        END;
        """.trimIndent()
            db.execSQL(query)
        }

        fun MIGRATION_USER_EVENT_1_2(accId: String) = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // DEFAULT cannot be bound, so quotes in the literal are escaped
                val escapedAccId = accId.replace("'", "''")
                // Existing rows get the configured account id as their value; an id a'b, for
                // example, is written as 'a''b'.
                database.execSQL("ALTER TABLE UserEvent ADD COLUMN account_id TEXT  NOT NULL DEFAULT '$escapedAccId'")
            }
        }

        val MIGRATION_USER_EVENT_INBOX_MESSAGE__2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The table is created before it is read, so the later InboxMessage query finds it
                // even on databases where it did not exist yet.
                createInboxMessageTable(database)

                // Each row is encrypted on its own. A row whose columns are missing, or whose
                // update throws, is logged and left unchanged while the loop goes on.
                var cursor = database.query("SELECT * FROM UserEvent")
                while (cursor.moveToNext()) {
                    try {
                        val currentId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"))
                        val currentData = cursor.getString(cursor.getColumnIndexOrThrow("event_data"))
                        database.execSQL(
                            "UPDATE UserEvent SET event_data=? WHERE event_id=?",
                            arrayOf(encryptData(currentData), currentId)
                        )
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                cursor.close()

                // Rows are matched on the full scope, cuid and account_id primary key, so each
                // update touches exactly one payload.
                cursor = database.query("SELECT * FROM InboxMessage")
                while (cursor.moveToNext()) {
                    try {
                        val scope = cursor.getString(cursor.getColumnIndexOrThrow("scope"))
                        val cuid = cursor.getString(cursor.getColumnIndexOrThrow("cuid"))
                        val accountId = cursor.getString(cursor.getColumnIndexOrThrow("account_id"))
                        val payload = cursor.getString(cursor.getColumnIndexOrThrow("payload"))

                        database.execSQL(
                            "UPDATE InboxMessage SET payload=? WHERE scope=? AND cuid=? AND account_id=?",
                            arrayOf(encryptData(payload), scope, cuid, accountId)
                        )
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                cursor.close()

            }

            private fun createInboxMessageTable(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `InboxMessage` (
                    `scope` TEXT NOT NULL,
                    `account_id` TEXT NOT NULL,
                    `message_id` TEXT NOT NULL,
                    `gateway` TEXT NOT NULL,
                    `campaign_id` TEXT,
                    `cuid` TEXT NOT NULL,
                    `sender_id` TEXT,
                    `variation_id` TEXT,
                    `isRead` INTEGER NOT NULL DEFAULT 0,
                    `payload` TEXT NOT NULL,
                    `created_at` TEXT NOT NULL,
                    PRIMARY KEY(`scope`, `cuid`, `account_id`)
                )
            """.trimIndent()
                )
            }
        }

        val MIGRATION_USER_EVENT_INBOX_MESSAGE__3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The '0' default fills validity for rows already stored, which satisfies NOT
                // NULL.
                database.execSQL(
                    "ALTER TABLE InboxMessage ADD COLUMN validity TEXT NOT NULL DEFAULT '0'"
                )
            }
        }

        val MIGRATION_USER_EVENT_INBOX_MESSAGE__4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE InboxMessage ADD COLUMN isExpanded INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        val MIGRATION_USER_EVENT_INBOX_MESSAGE__5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE InboxMessage ADD COLUMN showArrowx INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        val MIGRATION_USER_EVENT_INBOX_MESSAGE__6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Renames the column added by 5→6, so that step keeps the old name and this one
                // must run after it.
                database.execSQL("ALTER TABLE InboxMessage RENAME COLUMN showArrowx TO showArrow")
            }
        }

        val MIGRATION_USER_EVENT_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE UserEvent ADD COLUMN visitor_id TEXT")
                database.execSQL("ALTER TABLE UserEvent ADD COLUMN visitor_ref_id TEXT")
                // The empty-string default lets existing rows satisfy NOT NULL, while the two
                // visitor columns stay nullable.
                database.execSQL("ALTER TABLE UserEvent ADD COLUMN session_id TEXT NOT NULL DEFAULT ''")

                // Add indexes
                database.execSQL("CREATE INDEX idx_user_event_visitor_id ON UserEvent(visitor_id)")
                // Plain CREATE INDEX fails if the index already exists, so this step relies on
                // running once per database.
                database.execSQL("CREATE INDEX idx_user_event_session_id ON UserEvent(session_id)")
            }
        }

        val MIGRATION_IDENTITY_HASH_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS makes this step do nothing where 7→8 already built the indexes and
                // adds them only where they are absent.
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_user_event_visitor_id ON UserEvent(visitor_id)")
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_user_event_session_id ON UserEvent(session_id)")
            }
        }

        /**
         * Returns the input unchanged when encryption throws or yields null, because the !! turns
         * a null result into an exception that is caught here. Callers therefore always get a
         * non-null string.
         */
        fun encryptData(data: String): String {
            return try {
                SecurityUtil.encrypt(data, XORCipher.getSecretKey())!!
            } catch (e: Exception) {
                data
            }
        }
    }
}
