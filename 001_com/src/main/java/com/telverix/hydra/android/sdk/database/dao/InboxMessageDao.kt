/*
 * Room queries for inbox messages, each filtered by cuid and account_id so one user's messages
 * never mix with another's. Single messages are addressed by scope. Read and expanded flags are
 * changed in place, and deletes work per entity, per scope or per user.
 */
package com.telverix.hydra.android.sdk.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.telverix.hydra.android.sdk.database.entity.InboxEntity

@Dao
interface InboxMessageDao {

    /**
     * Newest first by created_at, so a limit of 20 returns at most the 20 latest messages for that
     * user.
     */
    @Query("SELECT * FROM InboxMessage WHERE cuid =:cuid AND account_id=:accountId ORDER BY created_at DESC LIMIT :limit")
    suspend fun getAllInboxMessages(cuid: String, accountId: String, limit: Int) : List<InboxEntity>

    /**
     * IGNORE keeps the stored row when the primary key already exists, so re-inserting a message
     * leaves its read and expanded flags untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertInboxMessage(inboxEntity: InboxEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllInboxMessage(inboxEntities: List<InboxEntity>)

    @Query("SELECT * FROM  InboxMessage WHERE scope = :scope AND cuid=:cuid AND account_id=:accountId")
    suspend fun getInboxMessageWithScope(scope: String, cuid: String, accountId: String) : InboxEntity

    @Query("UPDATE InboxMessage SET isRead=:isRead WHERE scope = :scope AND cuid=:cuid AND account_id=:accountId")
    suspend fun updateInboxMessageReadStatus(isRead:Boolean, scope: String, cuid: String, accountId: String)

    @Query("UPDATE InboxMessage SET isExpanded=:isExpanded WHERE scope = :scope AND cuid=:cuid AND account_id=:accountId")
    suspend fun updateInboxMessageExpandedStatus(isExpanded:Boolean, scope: String, cuid: String, accountId: String)

    @Delete
    suspend fun deleteInboxMessage(inboxEntity: InboxEntity)

    @Query("DELETE FROM InboxMessage WHERE cuid=:cuid AND account_id=:accountId")
    suspend fun deleteAllInboxMessages(cuid: String, accountId: String)

    /**
     * Room stores Boolean as 0 or 1, so isRead=0 selects unread messages. With no match the count
     * is 0.
     */
    @Query("SELECT COUNT(scope) FROM InboxMessage WHERE isRead=0 AND cuid=:cuid AND account_id=:accountId")
    suspend fun getUnreadMessageCount(cuid: String, accountId: String) : Int

    @Query("DELETE FROM InboxMessage WHERE scope = :scope AND cuid=:cuid AND account_id=:accountId")
    suspend fun deleteInboxMessageWithScope(scope: String, cuid: String, accountId: String)
}
