/*
 * Wraps the three DAOs taken from HydraRoomDB at construction and adds no state of its own besides
 * one preferences key. The suspend methods for the legacy queue, client secrets and inbox hand
 * each call straight to a DAO. The IDBManager methods are plain functions that run their DAO call
 * under runBlocking and turn UserEvent rows into VisitorUserEvent. The user state lives in
 * SharedPrefsHelper rather than Room, so SharedPrefsHelper.init must have run before setUserState
 * or getUserState.
 */
package com.telverix.hydra.android.sdk.database

import android.content.Context
import com.google.gson.Gson
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.database.entity.UserEvent
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.anonymous.event.dto.VisitorUserEvent
import com.telverix.hydra.anonymous.interfaces.IDBManager
import kotlinx.coroutines.runBlocking

/**
 * The SDK's storage over the Room DAOs: the event queue (legacy and visitor), client secrets and
 * inbox messages. The visitor-flow calls of [IDBManager] are blocking, so they must not run on the
 * main thread.
 */
class DBManager(hydraDB: HydraRoomDB, private val config: HydraConfig) : BaseDatabaseManager(), DBHelper, IDBManager {

    /**
     * Each DAO is fetched once here, and every method below delegates to one of these three.
     */
    private val userEventDao = hydraDB.userEventDao()
    private val clientSecretDao = hydraDB.clientSecretDao()
    private val inboxMessageDao = hydraDB.inboxMessageDao()

    // ── Legacy queue ─────────────────────────────────────────────────────────

    /** Legacy events carry no visitor, so the legacy flush (visitor_id IS NULL) picks them up. */
    override suspend fun queueEventToDB(context: Context?, event: Event, eventType: EventType) {
        // The attributes are stored as their toString() text, so the payload is whatever that
        // object renders to. Account and session come from the config and an empty string, not
        // from the event.
        insertUserEvent(
            UserEvent(
                eventId = event.event_id,
                accountId = config.accountId,
                requestId = "",
                cuid = event.cuid,
                eventCategory = event.category,
                eventName = event.name,
                eventData = EncryptedData(event.attributes.toString()),
                createdAt = event.created_at,
                visitorId = null,
                visitorExternalId = null,
                sessionId = ""
            )
        )
    }

    override suspend fun getAllUserEvents(limit: Int): List<UserEvent> = userEventDao.getAllUserEvents(limit)

    override suspend fun getAllUserEventsForAccId(limit: Int, accId: String): List<UserEvent> =
        userEventDao.getAllUserEventsForAccId(limit, accId)

    /**
     * Not an override, so callers must hold a DBManager to reach this legacy-only variant of
     * getAllUserEventsForAccId.
     */
    suspend fun getAllLegacyUserEventsForAccId(limit: Int, accountId: String): List<UserEvent> =
        userEventDao.getAllLegacyUserEventsForAccId(limit, accountId)

    override suspend fun insertUserEvent(userEvent: UserEvent) = userEventDao.insertUserEvent(userEvent)

    override suspend fun insertAllUserEvent(userEvents: List<UserEvent>) = userEventDao.insertAllUserEvent(userEvents)

    override suspend fun deleteUserEvent(userEvent: UserEvent) = userEventDao.deleteUserEvent(userEvent)

    override suspend fun deleteUserEventWithId(eventId: String) = userEventDao.deleteUserEventWithId(eventId)

    override suspend fun deleteAllUserEvents() = userEventDao.deleteAllUserEvents()

    /**
     * Takes the same requestId that getEvents and deleteUserEventWithRequestId take below, so
     * events stamped here can later be fetched or dropped by that id.
     */
    override suspend fun updateUserEvent(requestId: String, eventId: String) =
        userEventDao.updateUserEvent(requestId, eventId)

    override suspend fun getEvents(requestId: String): List<UserEvent> = userEventDao.getEvents(requestId)

    override suspend fun deleteUserEventWithRequestId(requestId: String) =
        userEventDao.deleteUserEventWithRequestId(requestId)

    // ── Client secret ────────────────────────────────────────────────────────

    // Room hands back null when the account has no row, whatever the DAO's declared type.
    override suspend fun getClientSecret(accountId: String): ClientSecret? =
        (clientSecretDao.getClientSecret(accountId) as ClientSecret?)

    override suspend fun insertClientSecret(clientSecret: ClientSecret) = clientSecretDao.insertClientSecret(clientSecret)

    override suspend fun deleteClientSecret() = clientSecretDao.deleteClientSecret()

    // ── Visitor flow (IDBManager) ────────────────────────────────────────────

    /** Stores an event given as the JSON of a [UserEvent]. */
    override fun insertUserEvent(userEvent: String) = runBlocking {
        // Plain Gson maps JSON keys to Kotlin property names such as eventId, not to Room column
        // names such as event_id. A new Gson is built on each call, and a parse failure is thrown
        // out of runBlocking to the caller.
        userEventDao.insertUserEvent(Gson().fromJson(userEvent, UserEvent::class.java))
    }

    /**
     * The three unsynced getters differ only in the DAO query they pass to visitorEvents.
     */
    override fun getUnsyncedBEEventsForVisitor(visitorId: String?, limit: Int): List<VisitorUserEvent> =
        visitorEvents(visitorId) { userEventDao.getUnsyncedVisitorBEEvents(it, limit) }

    override fun getUnsyncedDLREventsForVisitor(visitorId: String?, limit: Int): List<VisitorUserEvent> =
        visitorEvents(visitorId) { userEventDao.getUnsyncedVisitorDLREvents(it, limit) }

    override fun getUnsyncedUserEventsForVisitor(visitorId: String?, limit: Int): List<VisitorUserEvent> =
        visitorEvents(visitorId) { userEventDao.getUnsyncedVisitorUserEvents(it, limit) }

    /**
     * Returns the Int that the DAO's update call reports.
     */
    override fun updateEventsCUIDForVisitor(visitorId: String, cuid: String): Int =
        runBlocking { userEventDao.updateCuidForVisitor(visitorId, cuid) }

    /** A synced event has nothing left to send, so it is removed. */
    override fun markEventsAsSynced(eventIds: List<String>) = runBlocking { userEventDao.deleteEventsByIds(eventIds) }

    /**
     * Removes only this visitor's rows; the user state kept in preferences stays as it is.
     */
    override fun clearAllVisitorData(visitorId: String) = runBlocking { userEventDao.deleteVisitorEvents(visitorId) }

    /**
     * The string is stored as given, with no check that it names a UserState.
     */
    override fun setUserState(state: String) = SharedPrefsHelper.write(USER_STATE_KEY, state)

    /**
     * Gives UserState.NONE.name when nothing has been written yet. It throws
     * UninitializedPropertyAccessException if SharedPrefsHelper.init has not run.
     */
    override fun getUserState(): String = SharedPrefsHelper.read(USER_STATE_KEY, UserState.NONE.name)

    private fun visitorEvents(visitorId: String?, query: suspend (String) -> List<UserEvent>): List<VisitorUserEvent> {
        // A null or empty visitor skips the database, e.g. getUnsyncedBEEventsForVisitor("", 50)
        // returns an empty list.
        if (visitorId.isNullOrEmpty()) return emptyList()
        // The suspend query runs on the calling thread under runBlocking.
        return runBlocking { query(visitorId) }.map {
            // Arguments are positional, so their order must match VisitorUserEvent's constructor.
            // The account, cuid, request and visitor columns are not carried over.
            VisitorUserEvent(it.eventId, it.eventName, it.eventCategory, it.eventData.value, it.createdAt, it.sessionId)
        }
    }

    // ── Inbox ────────────────────────────────────────────────────────────────

    suspend fun getAllInboxMessages(customUniqueIdentifier: String, accountId: String, inboxSize: Int): List<InboxEntity> =
        inboxMessageDao.getAllInboxMessages(customUniqueIdentifier, accountId, inboxSize)

    suspend fun insertInboxMessage(inboxEntity: InboxEntity) = inboxMessageDao.insertInboxMessage(inboxEntity)

    /**
     * scope, cuid and account_id form InboxEntity's primary key, so this looks up at most one row
     * and maps it to a Boolean.
     */
    suspend fun doesMessageExistInDatabase(scope: String, cuid: String, accountId: String): Boolean =
        (inboxMessageDao.getInboxMessageWithScope(scope, cuid, accountId) as InboxEntity?) != null

    /**
     * Targets the single row named by the composite key; the expand-status method below works the
     * same way.
     */
    suspend fun updateInboxMessageReadStatus(isRead: Boolean, scope: String, customUniqueIdentifier: String, accountId: String) =
        inboxMessageDao.updateInboxMessageReadStatus(isRead, scope, customUniqueIdentifier, accountId)

    suspend fun updateInboxMessageExpandStatus(isExpanded: Boolean, scope: String, customUniqueIdentifier: String, accountId: String) =
        inboxMessageDao.updateInboxMessageExpandedStatus(isExpanded, scope, customUniqueIdentifier, accountId)

    suspend fun getUnreadMessageCount(cuid: String, accountId: String): Int = inboxMessageDao.getUnreadMessageCount(cuid, accountId)

    suspend fun deleteInboxMessage(inboxEntity: InboxEntity) = inboxMessageDao.deleteInboxMessage(inboxEntity)

    /**
     * Removes at most one row, since scope, cuid and account form the key.
     */
    suspend fun deleteInboxMessageWithScope(scope: String, cuid: String, accountId: String) =
        inboxMessageDao.deleteInboxMessageWithScope(scope, cuid, accountId)

    /**
     * Clears every message for this cuid and account, leaving other cuids or accounts untouched.
     */
    suspend fun deleteAllInboxMessages(cuid: String, accountId: String) = inboxMessageDao.deleteAllInboxMessages(cuid, accountId)

    private companion object {
        // The preferences key behind setUserState and getUserState.
        const val USER_STATE_KEY = "USER_STATE"
    }
}
