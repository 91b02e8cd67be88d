/*
 * Defines the Room row for one in-app campaign message: its ids, localized text maps, button and
 * feedback maps, template colours and creation time. Map-typed columns depend on a Map-to-String
 * type converter registered with the database. The image column goes through EncryptionConverter
 * at field level. Defaults let callers omit the negative button and the feedback settings.
 */
package com.telverix.hydra.inapp.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.db.EncryptionConverter

@Entity(tableName = "CampaignPayload")
data class CampaignPayload(
    @PrimaryKey
    @ColumnInfo(name = "scope")
    val scope: String,
    @ColumnInfo(name = "campaign_id")
    val campaignId: String?,
    @ColumnInfo(name = "cuid")
    val cuid: String?,
    @ColumnInfo(name = "sender_id")
    val senderId: String?,
    @ColumnInfo(name = "title")
    val title: Map<String, String>?,
    @ColumnInfo(name = "message")
    val message: Map<String, String>,
    @ColumnInfo(name = "image")
    @field:TypeConverters(EncryptionConverter::class)
    val image: EncryptedData?,
    @ColumnInfo(name = "campaign_type")
    val campaignType: String,
    @ColumnInfo(name = "event_attributes")
    val eventAttribiutes: Map<String,String>?,
    @ColumnInfo(name = "action_button")
    val actionButton: Map<String, String>?,
    @ColumnInfo(name = "negative_action_button")
    val negativeActionButton: Map<String, String> = emptyMap(),
    @ColumnInfo(name = "template_type")
    val templateType: String,
    @ColumnInfo(name = "phone_background_color")
    val phoneBackgroundColor: String,
    @ColumnInfo(name = "layout_background_color")
    val layoutBackgroundColor: String,
    @ColumnInfo(name = "feedback_type")
    val feedbackType: String?= null,
    @ColumnInfo(name = "feedback_options")
    val feedbackOptions: Map<String, String>?= null,
    @ColumnInfo(name = "selected_color")
    val selectedColor: String?= null,
    @ColumnInfo(name = "unselected_color")
    val unselectedColor: String?= null,
    @ColumnInfo(name = "created_at")
    val createdAt: String
) {
    /** Set when the message's action was handled, so its automatic close is not reported. */
    @Ignore
    var handledAction: Boolean = false
}
