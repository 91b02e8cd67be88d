/*
 * Room entity for one stored push notification; scope is the primary key, so the table keeps one
 * row per scope, and four of the id columns may be null.
 */
package com.telverix.hydra.pushbase.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The table name is set explicitly and matches the name used in the DAO's SQL queries.
 */
@Entity(tableName = "PushNotificationEntity")
internal data class PushNotificationEntity(
    @PrimaryKey @ColumnInfo(name = "scope") val scope: String,
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "gateway") val gateway: String,
    @ColumnInfo(name = "campaign_id") val campaignId: String?,
    @ColumnInfo(name = "cuid") val cuid: String?,
    @ColumnInfo(name = "sender_id") val senderId: String?,
    @ColumnInfo(name = "variation_id") val variationId: String?,
    @ColumnInfo(name = "created_at") val createdAt: String
)
