/*
 * Builds the single Room database of CampaignPayload rows and upgrades schema version 1 to 2 by
 * rewriting the text columns of every existing row in encrypted form. getDatabase creates the
 * instance lazily under a lock and registers the migration and theme converter. InAppDbManager
 * reaches the DAO through campaignDoa. The migration calls encryptData, which falls back to the
 * input when encryption fails.
 */
package com.telverix.hydra.inapp.database.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telverix.hydra.android.sdk.utils.XORCipher
import com.telverix.hydra.inapp.database.dao.CampaignDao
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.database.entity.ThemeConverter
import unnamed.SecurityUtil

/**
 * Version 2, together with MIGRATION_1_2, lets Room open a version 1 file in place rather than
 * fail.
 */
@TypeConverters(ThemeConverter::class)
@Database(entities = [CampaignPayload::class], version = 2, exportSchema = false)
abstract class InAppRoomDB : RoomDatabase() {
    companion object {
        /**
         * Volatile makes a value written inside the lock visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var INSTANCE: InAppRoomDB? = null

        /**
         * Room runs this once, when it opens a version 1 database and before any query reaches it.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Encrypt existing data
                val cursor = database.query("SELECT * FROM CampaignPayload")
                // Each row's columns are read first, then rewritten one column at a time and
                // matched back by scope.
                while (cursor.moveToNext()) {
                    // The try wraps one row, so a row whose read or update throws is logged and
                    // skipped while later rows still run; updates already made to that row stay.
                    try {
                        val scope = cursor.getString(cursor.getColumnIndexOrThrow("scope"))
                        val image = cursor.getString(cursor.getColumnIndexOrThrow("image"))
                        val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
                        val message = cursor.getString(cursor.getColumnIndexOrThrow("message"))
                        val eventAttributes = cursor.getString(cursor.getColumnIndexOrThrow("event_attributes"))
                        val actionButton = cursor.getString(cursor.getColumnIndexOrThrow("action_button"))
                        val negativeActionButton =
                            cursor.getString(cursor.getColumnIndexOrThrow("negative_action_button"))
                        val feedbackOptions = cursor.getString(cursor.getColumnIndexOrThrow("feedback_options"))

                        // A null column value stays null, and the row's other columns are still
                        // encrypted.
                        database.execSQL(
                            "UPDATE CampaignPayload SET title=? WHERE scope=?",
                            arrayOf(encryptData(title), scope)
                        )
                        database.execSQL(
                            "UPDATE CampaignPayload SET message=? WHERE scope=?",
                            arrayOf(encryptData(message), scope)
                        )
                        database.execSQL(
                            "UPDATE CampaignPayload SET event_attributes=? WHERE scope=?",
                            arrayOf(encryptData(eventAttributes), scope)
                        )
                        database.execSQL(
                            "UPDATE CampaignPayload SET action_button=? WHERE scope=?",
                            arrayOf(encryptData(actionButton), scope)
                        )
                        database.execSQL(
                            "UPDATE CampaignPayload SET negative_action_button=? WHERE scope=?",
                            arrayOf(encryptData(negativeActionButton), scope)
                        )
                        database.execSQL(
                            "UPDATE CampaignPayload SET feedback_options=? WHERE scope=?",
                            arrayOf(encryptData(feedbackOptions), scope)
                        )
                        database.execSQL("UPDATE CampaignPayload SET image=? WHERE scope=?", arrayOf(encryptData(image), scope))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                cursor.close()
            }
        }

        /**
         * Builds the shared instance on the first call; the application context keeps the database
         * from holding a short-lived context.
         */
        fun getDatabase(context: Context): InAppRoomDB {
            // The unlocked check returns fast once built; the null check inside the lock stops two
            // threads that both saw null from each building a database.
            INSTANCE ?: synchronized(this) {
                if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                    context.applicationContext,
                    InAppRoomDB::class.java,
                    "inapp_db"
                )
                    .addTypeConverter(ThemeConverter())
                    .addMigrations(MIGRATION_1_2)
                    .build()
            }
            // Non-null here, because it was set either before this call or inside the lock.
            return INSTANCE!!
        }

        /**
         * Returns the data unchanged if encryption fails, so null stays null.
         */
        fun encryptData(data: String?): String? {
            return try {
                // Encrypts with XORCipher.getSecretKey(); a null result or any error falls back to the
                // plain input.
                SecurityUtil.encrypt(data, XORCipher.getSecretKey())!!
            } catch (e: Exception) {
                data
            }
        }
    }

    /**
     * Room generates the implementation; InAppDbManager calls this for each operation.
     */
    abstract fun campaignDoa(): CampaignDao
}
