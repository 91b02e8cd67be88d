/*
 * Defines the Room row for each queued event, used by both the legacy queue and the visitor flow.
 * The event_data column passes through EncryptionConverter, and the visitor_id and session_id
 * indexes back queries that filter on those columns.
 */
package com.telverix.hydra.android.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.db.EncryptionConverter

/**
 * A queued event. An empty request_id means not yet sent; legacy events have no visitor_id.
 */
@Entity(
    tableName = "UserEvent",
    indices = [
        Index(value = ["visitor_id"], name = "idx_user_event_visitor_id"),
        Index(value = ["session_id"], name = "idx_user_event_session_id")
    ]
)
/**
 * event_id is the primary key, so a second event with the same id collides with the stored one.
 * The property visitorExternalId maps to the column visitor_ref_id, and SQL queries must use the
 * column name.
 */
data class UserEvent(
    @PrimaryKey @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "account_id") val accountId: String,
    @ColumnInfo(name = "request_id") val requestId: String,
    @ColumnInfo(name = "cuid") val cuid: String,
    @ColumnInfo(name = "event_category") val eventCategory: String,
    @ColumnInfo(name = "event_name") val eventName: String,
    @field:TypeConverters(EncryptionConverter::class)
    @ColumnInfo(name = "event_data") val eventData: EncryptedData,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "visitor_id") val visitorId: String?,
    @ColumnInfo(name = "visitor_ref_id") val visitorExternalId: String?,
    @ColumnInfo(name = "session_id") val sessionId: String
)
