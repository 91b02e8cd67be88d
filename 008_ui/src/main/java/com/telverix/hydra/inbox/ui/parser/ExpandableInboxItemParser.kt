/*
 * Turns an inbox message's JSON payload into an ExpandableInboxItem: the title comes from the body
 * object, and the optional image, message and call-to-action list come from the expandableDetails
 * object. Both objects are stored as JSON text inside the payload, so each is parsed a second time
 * here.
 */
package com.telverix.hydra.inbox.ui.parser

import com.telverix.hydra.inbox.core.model.Action
import com.telverix.hydra.inbox.core.model.CTATYPE
import com.telverix.hydra.inbox.core.model.ExpandableInboxItem
import com.telverix.hydra.inbox.core.model.InboxMessage
import org.json.JSONArray
import org.json.JSONObject

internal object ExpandableInboxItemParser {
    fun parseExpandableItems(message: InboxMessage): ExpandableInboxItem {
        val expandablePayload = message.payload
        val expandableInboxItem = ExpandableInboxItem()
        val bodyObj = JSONObject(expandablePayload.getString("body"))
        val expandablePayloadObj = JSONObject(expandablePayload.optString("expandableDetails"))

        expandableInboxItem.title = bodyObj.optString("title")
        if (expandablePayloadObj.has("style")) {
            // The image is kept only for BIG_PICTURE style, but the message is read for any style.
            if (expandablePayloadObj.getString("style") == "BIG_PICTURE") {
                expandableInboxItem.image = expandablePayloadObj.optString("image")
            }
            expandableInboxItem.message = expandablePayloadObj.optString("message")
        }

        if (expandablePayloadObj.has("ctas")) {
            val ctas = JSONArray(expandablePayloadObj.getString("ctas"))
            val actions: MutableList<Action> = ArrayList()
            for (i in 0 until ctas.length()) {
                val ctaJsonObject = ctas.getJSONObject(i)
                val actionText = ctaJsonObject.optString("actionText")
                val type = ctaJsonObject.optString("type")
                // CTATYPE.valueOf needs the exact constant name and throws
                // IllegalArgumentException otherwise, including when type is absent and optString
                // yields an empty string.
                val action = Action(actionText, CTATYPE.valueOf(type), ctaJsonObject.optString("action"))
                actions.add(action)
            }
            expandableInboxItem.actions = actions
        }
        return expandableInboxItem
    }
}
