/*
 * Turns a parcelable in-app campaign into a CampaignPayload entity for storage. The title, the
 * message and up to two CTAs each become a flat string map: text, type and action come from body,
 * and each style key comes from the template entry at the same position. Any style the template
 * leaves null falls back to a StyleHelper default. textFont falls back to an empty string instead.
 */
package com.telverix.hydra.inapp.repository.model

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.telverix.hydra.android.sdk.database.db.EncryptedData
import com.telverix.hydra.android.sdk.utils.Util
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.utils.StyleHelper
import kotlinx.parcelize.Parcelize

/**
 * template may be null. Every style read goes through a safe call, so a payload with no template
 * is stored entirely with default styles.
 */
@Parcelize
data class InAppPayload(
    val campaignId: String?,
    val cuid: String,
    val scope: String,
    val variationId: String?,
    val senderId: String?,
    val senderSource: String,
    val body: PayloadBody,
    var priority: Priority = Priority.TRANS,
    var validity: String? = null,
    val trigger: Trigger? = null,
    val customData: Map<String, String>? = null,
    val template: Template?,
    val payload: Bundle
) : Parcelable {

    /**
     * Needs a Context because most color defaults are resolved from it. createdAt is read at call
     * time, so mapping the same payload twice gives different timestamps.
     */
    fun mapToCampaignPayload(context: Context) = CampaignPayload(
        scope = scope,

        campaignId = campaignId,

        cuid = cuid,

        senderId = senderId,

        title = body.title?.let {
            // The whole title map is null when body.title is null; message, by contrast, always
            // produces a map.
            mutableMapOf<String, String>().apply {
                put("text", it)
                put("textColor", template?.title?.textColor ?: StyleHelper.dfTextColor(context))
                put(
                    "textSize",
                    template?.title?.textSize ?: StyleHelper.dfTextSize()
                )
                // Title and message fall back to the layout background color, while the CTA maps
                // below fall back to dfBackgroundColor.
                put(
                    "backgroundColor",
                    template?.title?.backgroundColor
                        ?: StyleHelper.dfLayoutBackgroundColor(context)
                )
                put(
                    "textStyle",
                    template?.title?.textStyle ?: StyleHelper.dfTextStyle()
                )
                put(
                    "textFont",
                    template?.title?.textFont
                        ?: ""
                )
            }
        },

        message = mutableMapOf<String, String>().apply {
            // body.message is put directly with no fallback, so it must be non-null for this map
            // to build.
            put("text", body.message)
            put(
                "textColor",
                template?.message?.textColor ?: StyleHelper.dfTextColor(context)
            )
            put("textSize", template?.message?.textSize ?: StyleHelper.dfTextSize())
            put(
                "backgroundColor",
                template?.message?.backgroundColor
                    ?: StyleHelper.dfLayoutBackgroundColor(context)
            )
            put("textStyle", template?.message?.textStyle ?: StyleHelper.dfTextStyle())
            put("textFont", template?.message?.textFont ?: "")
        },

        image = body.image?.let { EncryptedData(it) },

        // The event name: INSTANT and APP_LAUNCH for those triggers, else the custom event the
        // rule engine matches.
        campaignType = trigger?.eventName ?: "",

        eventAttribiutes = trigger?.let {
            // When a trigger exists but has no attributes, the result is an empty map, the same as
            // when there is no trigger.
            mutableMapOf<String, String>().apply {
                it.attributes?.let { attrs ->
                    putAll(
                        attrs
                    )
                }
            }
        } ?: emptyMap(),

        actionButton = body.ctas?.firstOrNull()?.let {
            // Only the first CTA goes into actionButton. CTAs beyond the second are not stored.
            mutableMapOf<String, String>().apply {
                put("actionText", it.actionText ?: "")
                // Stores the enum constant's name, so readers must parse it back by name.
                put("type", it.type.name)
                put("action", it.action ?: "")
                // Styles are taken from the first template CTA regardless of how many template
                // CTAs exist.
                put(
                    "textColor",
                    template?.ctas?.firstOrNull()?.textColor ?: StyleHelper.dfTextColor(context)
                )
                put("textSize", template?.ctas?.firstOrNull()?.textSize ?: StyleHelper.dfTextSize())
                put(
                    "backgroundColor",
                    template?.ctas?.firstOrNull()?.backgroundColor
                        ?: StyleHelper.dfBackgroundColor(context)
                )
                put("textStyle", template?.ctas?.firstOrNull()?.textStyle ?: StyleHelper.dfTextStyle())
                put("textFont", template?.ctas?.firstOrNull()?.textFont ?: "")
            }
        },

        negativeActionButton = body.ctas?.let {
            // With one CTA, actionButton is filled and this yields an empty map. With no CTAs at
            // all, actionButton is null but this is still an empty map.
            if (it.size > 1) {
                val second = it.get(1)
                mutableMapOf<String, String>().apply {
                    put("actionText", second.actionText ?: "")
                    put("type", second.type.name)
                    put("action", second.action ?: "")
                    // getOrNull(1) means a template with only one CTA style leaves the second
                    // button on default styles.
                    put(
                        "textColor",
                        template?.ctas?.getOrNull(1)?.textColor ?: StyleHelper.dfTextColor(context)
                    )
                    put(
                        "textSize",
                        template?.ctas?.getOrNull(1)?.textSize ?: StyleHelper.dfTextSize()
                    )
                    put(
                        "backgroundColor",
                        template?.ctas?.getOrNull(1)?.backgroundColor
                            ?: StyleHelper.dfBackgroundColor(context)
                    )
                    put(
                        "textStyle",
                        template?.ctas?.getOrNull(1)?.textStyle ?: StyleHelper.dfTextStyle()
                    )
                    put(
                        "textFont",
                        template?.ctas?.getOrNull(1)?.textFont ?: ""
                    )
                }
            } else
                mapOf()
        } ?: mapOf(),

        createdAt = Util.getCurrentTimeStamp(),

        templateType = body.type?.name ?: TemplateType.POPUP.name,

        phoneBackgroundColor = template?.phoneBackgroundColor ?: StyleHelper.dfPhoneBackgroundColor(
            context
        ),
        layoutBackgroundColor = template?.layoutBackgroundColor ?: StyleHelper.dfLayoutBackgroundColor(
            context
        ),

        feedbackType = body.feedbackOptions?.selectionType?.name.toString(),
        feedbackOptions = body.feedbackOptions?.let {

            // Keys are the literal text "feedbackOptions + " followed by the index. For example,
            // options ["Good", "Bad"] give "feedbackOptions + 0" to "Good" and "feedbackOptions +
            // 1" to "Bad".
            val mm = mutableMapOf<String, String>()
            it.options.forEachIndexed { index, text ->
                mm["feedbackOptions + $index"] = text
            }
            // A feedbackOptions object with an empty options list yields an empty map, like a null
            // one does.
            mm

        } ?: emptyMap(),

        selectedColor = template?.rating?.selectedColor ?: StyleHelper.dfSelectedColor(context),

        unselectedColor = template?.rating?.unselectedColor ?: StyleHelper.dfUnselectedColor(
            context
        )
    )

}
