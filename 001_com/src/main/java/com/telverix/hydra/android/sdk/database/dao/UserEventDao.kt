/*
 * Room queries over the UserEvent table. The visitor queries treat an event as unsynced while its
 * request_id is the empty string. updateUserEvent sets a request_id on an event, and getEvents and
 * deleteUserEventWithRequestId then read or remove every event carrying that id. Reads return rows
 * oldest first by created_at, capped by limit, so events come back in the order they were
 * recorded.
 */
package com.telverix.hydra.android.sdk.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.telverix.hydra.android.sdk.database.entity.UserEvent

@Dao
interface UserEventDao {

    /**
     * Spans every account. A limit of 50 returns the 50 earliest events.
     */
    @Query("SELECT * FROM UserEvent ORDER BY created_at ASC LIMIT :limit")
    suspend fun getAllUserEvents(limit: Int) : List<UserEvent>

    @Query("SELECT * FROM UserEvent WHERE account_id = :accountId ORDER BY created_at ASC LIMIT :limit")
    suspend fun getAllUserEventsForAccId(limit: Int, accountId: String) : List<UserEvent>

    @Query("SELECT * FROM UserEvent WHERE request_id = :requestId ORDER BY created_at ASC")
    suspend fun getEvents(requestId: String) : List<UserEvent>

    /**
     * IGNORE keeps the existing row on a primary key clash, so inserting the same event twice
     * leaves a single row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertUserEvent(userEvent: UserEvent)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllUserEvent(userEvents: List<UserEvent>)

    /**
     * Once request_id holds a non-empty value, the event no longer matches the unsynced visitor
     * queries, which require request_id = ''.
     */
    @Query("UPDATE UserEvent SET request_id=:requestId WHERE event_id = :eventId")
    suspend fun updateUserEvent(requestId: String, eventId: String)

    @Delete
    suspend fun deleteUserEvent(userEvent: UserEvent)

    @Query("DELETE FROM UserEvent")
    suspend fun deleteAllUserEvents()

    @Query("DELETE FROM UserEvent WHERE event_id = :eventId")
    suspend fun deleteUserEventWithId(eventId: String)

    @Query("DELETE FROM UserEvent WHERE request_id = :requestId")
    suspend fun deleteUserEventWithRequestId(requestId: String)

    // Query to get all legacy user events for account ID
    @Query("SELECT * FROM UserEvent WHERE account_id = :accountId AND visitor_id IS NULL ORDER BY created_at ASC LIMIT :limit")
    suspend fun getAllLegacyUserEventsForAccId(limit: Int, accountId: String) : List<UserEvent>

    // Query to get one visitor's unsynced BE events
    @Query("SELECT * FROM UserEvent WHERE visitor_id = :visitorId AND event_category = 'BE' AND request_id = '' ORDER BY created_at ASC LIMIT :limit")
    suspend fun getUnsyncedVisitorBEEvents(visitorId: String, limit: Int): List<UserEvent>
    
    // Query to get one visitor's unsynced DLR events
    @Query("SELECT * FROM UserEvent WHERE visitor_id = :visitorId AND event_category = 'DLR' AND request_id = '' ORDER BY created_at ASC LIMIT :limit")
    suspend fun getUnsyncedVisitorDLREvents(visitorId: String, limit: Int): List<UserEvent>

    /**
     * Same shape as the BE and DLR queries, for the USER category. A NULL request_id does not
     * equal '', so only empty-string rows count as unsynced here.
     */
    @Query("SELECT * FROM UserEvent WHERE visitor_id = :visitorId AND event_category = 'USER' AND request_id = '' ORDER BY created_at ASC LIMIT :limit")
    suspend fun getUnsyncedVisitorUserEvents(visitorId: String, limit: Int): List<UserEvent>


    // Update cuid for all events with the given visitor ID
    @Query("UPDATE UserEvent SET cuid = :cuid WHERE visitor_id = :visitorId")
    suspend fun updateCuidForVisitor(visitorId: String, cuid: String): Int

    // Delete all events for a visitor ID
    @Query("DELETE FROM UserEvent WHERE visitor_id = :visitorId")
    suspend fun deleteVisitorEvents(visitorId: String)

    /**
     * Room binds one parameter per id in the list. An empty list matches no rows and deletes
     * nothing.
     */
    @Query("DELETE FROM UserEvent WHERE event_id IN (:eventIds)")
    suspend fun deleteEventsByIds(eventIds: List<String>)
}
