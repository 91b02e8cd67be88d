/*
 * Suspending data-access contract for queued user events and per-account client secrets. Events
 * are read in limited batches, tagged with a request id through updateUserEvent, fetched again by
 * that id through getEvents, and deleted by event, event id, request id or all at once.
 */
package com.telverix.hydra.android.sdk.database

import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.UserEvent

internal interface DBHelper {
    suspend fun getAllUserEvents(
        limit: Int
    ): List<UserEvent>

    suspend fun getAllUserEventsForAccId(
        limit: Int,
        accId: String,
    ): List<UserEvent>

    suspend fun insertUserEvent(
        userEvent: UserEvent,
    )

    suspend fun insertAllUserEvent(
        userEvents: List<UserEvent>
    )

    suspend fun deleteUserEvent(
        userEvent: UserEvent,
    )

    suspend fun deleteUserEventWithId(
        eventId: String
    )

    suspend fun deleteAllUserEvents()

    suspend fun updateUserEvent(
        requestId: String,
        eventId: String
    )

    suspend fun getEvents(requestId: String): List<UserEvent>

    suspend fun deleteUserEventWithRequestId(
        requestId: String
    )

    suspend fun getClientSecret(
        accountId: String
    ): ClientSecret?

    suspend fun insertClientSecret(
        clientSecret: ClientSecret
    )

    /**
     * Takes no account id, unlike getClientSecret.
     */
    suspend fun deleteClientSecret()
}
