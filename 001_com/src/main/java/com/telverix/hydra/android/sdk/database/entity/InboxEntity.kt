package com.telverix.hydra.android.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.TypeConverters
import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.db.EncryptionConverter

/**
 * An inbox message, one per scope for a cuid and account; the payload is stored encrypted.
 */
@Entity(tableName = "InboxMessage", primaryKeys = ["scope", "cuid", "account_id"])
data class InboxEntity(
    @ColumnInfo(name = "scope") val scope: String,
    @ColumnInfo(name = "account_id") val accountId: String,
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "gateway") val gateway: String,
    @ColumnInfo(name = "campaign_id") val campaignId: String?,
    @ColumnInfo(name = "cuid") val cuid: String,
    @ColumnInfo(name = "sender_id") val senderId: String?,
    @ColumnInfo(name = "variation_id") val variationId: String?,
    @ColumnInfo(name = "isRead") val isRead: Boolean = false,
    @ColumnInfo(name = "isExpanded") val isExpanded: Boolean = false,
    @ColumnInfo(name = "showArrow") val showArrow: Boolean = false,
    @field:TypeConverters(EncryptionConverter::class)
    @ColumnInfo(name = "payload") val payload: EncryptedData,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "validity") val validity: String
)
