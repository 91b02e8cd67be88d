/*
 * Converts stored inbox entities into inbox messages and back. Reading an entity parses its
 * payload JSON, and then the body JSON nested inside it, to build the text, media and optional
 * call-to-action parts. Writing an entity keeps the whole parsed payload as a string, together
 * with the CUID from shared preferences.
 */
package com.telverix.hydra.inbox.core.model

import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.database.entity.InboxEntity
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import org.json.JSONObject

object MarshallingHelper {
    /**
     * A null list gives an empty mutable list, and entity order is kept; any entity whose payload
     * fails to parse stops the whole conversion with an exception.
     */
    fun convertToInboxMessages(inboxEntity: List<InboxEntity>?): MutableList<InboxMessage> {
        val inboxMessages: MutableList<InboxMessage> = mutableListOf()
        if (inboxEntity != null) {
            inboxEntity.forEach {
                inboxMessages.add(it.toInboxMessage())
            }
        }
        return inboxMessages
    }

    fun InboxEntity.toInboxMessage(): InboxMessage {

        val payload = JSONObject(this.payload.value)
        // The body is itself a JSON string inside the payload, so it is parsed a second time;
        // getString throws if the body is missing.
        val body = JSONObject(payload.getString("body"))

        // optString gives an empty string for a missing key, so blank values and the literal text
        // null are both treated as having no call-to-action.
        val cta = body.optString("cta").takeIf { it.isNotBlank() && it != "null" }
        val ctaObject = cta?.let { JSONObject(it) }

        var image = body.optString("image")
        val validity = body.optString("validity") ?: "0"

        // Fall back to the image in expandableDetails when the body has none
        if (image.isNullOrBlank()) {
            val expandableDetails =
                payload.optString("expandableDetails").takeIf { it.isNotBlank() && it != "null" }
            val expandableDetailsObject = expandableDetails?.let { JSONObject(it) }
            if (expandableDetailsObject?.has("image") == true) {
                image = expandableDetailsObject.getString("image")
            }
        }

        var ctaResponse: Action? = null
        ctaObject?.let {
            val buttonText = it.optString("actionText")
            // valueOf throws if type is missing or names no CTATYPE constant exactly.
            val ctaType = CTATYPE.valueOf(it.optString("type"))
            val action: String = it.optString("action")
            ctaResponse = Action(buttonText, ctaType, action)
        }

        val senderId = payload.optString("senderId")
        val messageId = payload.optString("messageId")
        // When gateway is absent, fcm is used, and it must still match a GATEWAY constant name
        // exactly.
        val gateway: GATEWAY = GATEWAY.valueOf(payload.optString("gateway", "fcm"))
        val textContent = TextContent(body.optString("title"), body.optString("message"))
        val mediaContent = MediaContent(image = image)

        return InboxMessage(
            scope,
            accountId,
            senderId,
            messageId,
            gateway,
            textContent,
            ctaResponse,
            mediaContent,
            isRead,
            createdAt,
            payload,
            validity,
            isExpanded = isExpanded
        )
    }

    fun InboxMessage.toInboxEntity(): InboxEntity {

        // An empty string is stored when no CUID has been saved.
        val cuid = SharedPrefsHelper.read("CUID", "")

        // Fields that InboxMessage does not carry get fixed null or false values, and the payload
        // is stored as its JSON text.
        return InboxEntity(
            scope,
            accountId,
            messageId,
            gateway.name,
            null,
            cuid,
            senderId,
            null,
            isRead,
            isExpanded,
            false,
            EncryptedData(payload.toString()),
            createdAt,
            validity,
        )
    }
}
