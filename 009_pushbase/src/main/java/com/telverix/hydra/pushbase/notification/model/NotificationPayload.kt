/*
 * Models one received push message as a Parcelable data class that keeps the raw payload Bundle
 * beside its parsed fields, and maps it to an inbox database row. channelId and isFromPullRoute
 * stay mutable after construction.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Bundle
import android.os.Parcelable
import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.utils.Util
import kotlinx.parcelize.Parcelize

@Parcelize
data class NotificationPayload(
    val accountId: String,
    val messageId: String,
    val gateway: GATEWAY,
    val campaignId: String?,
    val cuid: String,
    val scope: String,
    val variationId: String?,
    val senderId: String?,
    val senderSource: String,
    val notificationBody: NotificationBody,
    val notificationExpandedDetails: NotificationExpandedDetails? = null,
    var channelId: String = "",
    val customData: Map<String, String>? = null,
    val payload: Bundle,
    val validity: String,
    val createdAt: String,
    var isFromPullRoute: Boolean = false
) : Parcelable {

    /**
     * The raw Bundle is stored as JSON wrapped in EncryptedData and the gateway by its enum name;
     * body, expanded details, channelId, customData and isFromPullRoute are not kept.
     */
    fun mapToInboxEntity() = InboxEntity(
        scope = scope,
        accountId = accountId,
        messageId = messageId,
        gateway = gateway.name,
        campaignId = campaignId,
        cuid = cuid,
        senderId = senderId,
        variationId = variationId,
        payload = EncryptedData(Util.convertBundleToJsonString(payload)),
        createdAt = createdAt,
        validity = validity
    )
}
