/*
 * Turns in-app campaign data into InAppPayload objects. parseJsonResponse reads a "triggers" array
 * and flattens each element into a Bundle of strings with jsonToBundle. parsePayload then reads
 * top-level fields and hands the nested JSON strings to parseBody, parseTrigger, parseCustomData
 * and parseTemplate, which parse them again. Missing style values fall back to StyleHelper
 * defaults. The class has no fields, so its methods can be called in any order.
 */
package com.telverix.hydra.inapp.repository

import android.content.Context
import android.os.Bundle
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.repository.model.CTA
import com.telverix.hydra.inapp.repository.model.CTATYPE
import com.telverix.hydra.inapp.repository.model.FeedbackOptions
import com.telverix.hydra.inapp.repository.model.InAppPayload
import com.telverix.hydra.inapp.repository.model.PayloadBody
import com.telverix.hydra.inapp.repository.model.Priority
import com.telverix.hydra.inapp.repository.model.RatingTheme
import com.telverix.hydra.inapp.repository.model.SelectionType
import com.telverix.hydra.inapp.repository.model.Style
import com.telverix.hydra.inapp.repository.model.Template
import com.telverix.hydra.inapp.repository.model.TemplateType
import com.telverix.hydra.inapp.repository.model.Trigger
import com.telverix.hydra.inapp.repository.model.TriggerType
import com.telverix.hydra.inapp.utils.StyleHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Parser {

    fun parsePayload(context: Context, payload: Bundle): InAppPayload {
        val id = payload.getString("campaignId")
        // cuid, scope and senderSource become "" when absent, while id, variationId, senderId and
        // validity stay null.
        val cuid = payload.getString("cuid").orEmpty()
        val scope = payload.getString("scope").orEmpty()
        val variationId = payload.getString("variationId")
        val senderId = payload.getString("senderId")
        val senderSource = payload.getString("senderSource").orEmpty()
        val body = parseBody(payload)
        // A missing priority defaults to TRANS, but an unknown name makes valueOf throw
        // IllegalArgumentException.
        val priority = Priority.valueOf(payload.getString("priority") ?: Priority.TRANS.name)
        val validity = payload.getString("validity")
        val trigger = parseTrigger(payload)
        val customData = parseCustomData(payload)
        val template = parseTemplate(context, payload)

        // The source Bundle is passed along as the last argument next to the parsed fields.
        return InAppPayload(
            id,
            cuid,
            scope,
            variationId,
            senderId,
            senderSource,
            body,
            priority,
            validity,
            trigger,
            customData,
            template,
            payload
        )
    }

    private fun parseBody(payload: Bundle): PayloadBody {
        val bodyString = payload.getString("body")
        val bodyJSON = JSONObject(bodyString)
        // optString returns "" for a missing key, and valueOf("") throws, so "type" is effectively
        // required.
        val templateType = TemplateType.valueOf(bodyJSON.optString("type"))
        val title = bodyJSON.optString("title")
        // "message" is the only body field read with getString, so a body without it throws
        // JSONException.
        val message = bodyJSON.getString("message")
        val imagePath = bodyJSON.optString("image")
        val ctasString = bodyJSON.optString("ctas")
        // For a nested array, optString returns its JSON text, so the array is rebuilt from that
        // text; a missing or blank value gives a null list.
        val ctaList = if (ctasString.isNullOrBlank()) null else parseCTA(JSONArray(ctasString))
        val feedbackOptionsString = bodyJSON.optString("feedbackOptions")
        val feedbackOptions = if (feedbackOptionsString.isNullOrBlank()) null else parseFeedBackOptions(JSONObject(feedbackOptionsString))

        return PayloadBody(
            templateType,
            title,
            message,
            imagePath,
            ctaList,
            feedbackOptions
        )
    }

    private fun parseTemplate(context: Context, payload: Bundle): Template? {
        // A payload without "template" yields a null Template, not one filled with defaults.
        val templateString = payload.getString("template") ?: return null
        val templateJSON = JSONObject(templateString)
        val titleStyle = if (templateJSON.optString("title").isNullOrBlank()) {
            null
        } else {
            parseStyle(context, JSONObject(templateJSON.optString("title")))
        }
        val messageStyle = if (templateJSON.optString("message").isNullOrBlank()) {
            null
        } else {
            parseStyle(context, JSONObject(templateJSON.optString("message")))
        }
        // The StyleHelper default is used only when the key is absent; a present value is kept as
        // written.
        val phoneBackgroundColor = templateJSON.optString("phoneBackgroundColor", StyleHelper.dfPhoneBackgroundColor(context))
        val layoutBackgroundColor = templateJSON.optString("layoutBackgroundColor", StyleHelper.dfLayoutBackgroundColor(context))
        val ratingTheme = if (templateJSON.optString("rating").isNullOrBlank()) {
            null
        } else {
            parseRatingTheme(context, JSONObject(templateJSON.optString("rating")))
        }
        val ctaStyleList = if (templateJSON.optString("ctas").isNullOrBlank()) {
            null
        } else {
            parseCTAStyle(context, JSONArray(templateJSON.optString("ctas")))
        }

        return Template(
            titleStyle,
            messageStyle,
            ctaStyleList,
            phoneBackgroundColor,
            layoutBackgroundColor,
            ratingTheme
        )
    }

    private fun parseRatingTheme(context: Context, ratingTheme: JSONObject): RatingTheme {
        val selectedColor =
            ratingTheme.optString("selectedColor", StyleHelper.dfSelectedColor(context))
        val unselectedColor =
            ratingTheme.optString("unselectedColor", StyleHelper.dfUnselectedColor(context))

        return RatingTheme(selectedColor, unselectedColor)
    }

    private fun parseStyle(context: Context, style: JSONObject): Style {
        val textColor = style.optString("textColor", StyleHelper.dfTextColor(context))
        // Text size is kept as a string, taken from the payload or from the StyleHelper default.
        val textSize = style.optString("textSize", StyleHelper.dfTextSize())
        val backgroundColor =
            style.optString("backgroundColor", StyleHelper.dfBackgroundColor(context))
        // textFont has no default, so a missing font yields "".
        val textFont = style.optString("textFont")
        val textStyle = style.optString("textStyle", StyleHelper.dfTextStyle())

        return Style(textColor, textSize, backgroundColor, textStyle, textFont)
    }

    private fun parseCTAStyle(context: Context, styleArray: JSONArray): List<Style> {
        val ctaStyleList = mutableListOf<Style>()

        // Styles are built one per element in array order; a non-object element makes
        // getJSONObject throw.
        for (i in 0 until styleArray.length()) {
            val styleJS = styleArray.getJSONObject(i)
            val style = parseStyle(context, styleJS)
            ctaStyleList.add(style)
        }
        return ctaStyleList
    }

    private fun parseCTA(ctaJSONArray: JSONArray): List<CTA> {
        val ctaList = mutableListOf<CTA>()
        for (i in 0 until ctaJSONArray.length()) {
            ctaJSONArray.getJSONObject(i).let {
                val text: String = it.optString("actionText")
                // A missing or unknown CTA type throws in valueOf, which ends parsing of the whole
                // payload.
                val type: CTATYPE = CTATYPE.valueOf(it.optString("type"))
                val action: String = it.optString("action")
                val cta = CTA(
                    text,
                    type,
                    action
                )
                ctaList.add(cta)
            }
        }

        return ctaList
    }

    private fun parseFeedBackOptions(feedbackOptions: JSONObject): FeedbackOptions {
        val options = mutableListOf<String>()
        // A missing "options" gives optString "", and JSONArray("") throws JSONException.
        val optionsArrayList = JSONArray(feedbackOptions.optString("options"))

        for (i in 0 until optionsArrayList.length()) {
            // getString turns non-string entries into text, so [1, "two"] becomes the options "1"
            // and "two".
            val option = optionsArrayList.getString(i)
            options.add(option)
        }

        val selectionType: SelectionType =
            SelectionType.valueOf(feedbackOptions.optString("selectionType"))

        return FeedbackOptions(
            selectionType,
            options
        )
    }

    private fun parseCustomData(payload: Bundle): Map<String, String>? {
        val customData = mutableMapOf<String, String>()
        // No "custom" key returns null rather than an empty map.
        if (payload.getString("custom") == null) {
            return null
        }
        val customJSONArray = JSONArray(payload.getString("custom"))
        for (i in 0 until customJSONArray.length()) {
            val sectionData = customJSONArray.getJSONObject(i)
            val key = sectionData.getString("key")
            val value = sectionData.getString("value")
            // A repeated key overwrites the earlier one:
            // [{"key":"a","value":"1"},{"key":"a","value":"2"}] gives {a=2}.
            customData[key] = value
        }
        return customData
    }

    private fun parseTrigger(payload: Bundle): Trigger {
        val triggers = payload.getString("trigger")
        return if (triggers != null) {
            val jsonTriggers = JSONObject(triggers)
            val attJSON = if (jsonTriggers.has("attributes")) {
                // getString returns a nested object as its JSON text, which is parsed again here.
                JSONObject(jsonTriggers.getString("attributes"))
            } else {
                null
            }
            val attributesMap = mutableMapOf<String, String>()
            if (attJSON != null) {
                val keys = attJSON.keys()

                keys.forEach {
                    // Every attribute value is stored as text, so {"count":5} gives count mapped
                    // to "5".
                    val stringValue = attJSON.getString(it)
                    attributesMap[it] = stringValue
                }
            }


            // "eventName" is required. It is kept as the raw name and also mapped through
            // TriggerType.fromValue.
            val t = jsonTriggers.getString("eventName")
            return Trigger(
                t,
                TriggerType.fromValue(t),
                attributesMap
            )
        } else {
            // Without a "trigger" entry, the payload is treated as an instant trigger with no
            // attributes.
            Trigger(TriggerType.INSTANT.name, TriggerType.INSTANT, mapOf())
        }
    }

    fun parseJsonResponse(context: Context, responseString: String): List<InAppPayload> {
        val triggersList = mutableListOf<InAppPayload>()

        // A JSONException stops the loop at the failing element. Payloads parsed before it are
        // still returned, and malformed input gives an empty list. Exceptions other than
        // JSONException, such as those thrown by valueOf, are not caught here.
        try {
            val responseJson = JSONObject(responseString)
            val jsonArray = responseJson.getJSONArray("triggers")

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Nested objects and arrays in the element become JSON strings in the Bundle,
                // which is the form parsePayload's helpers expect.
                val bundle = jsonToBundle(jsonObject)
                val trigger = parsePayload(context, bundle)
                triggersList.add(trigger)
            }
        } catch (e: JSONException) {
            Logger.v("Error parsing response: $e")
        }

        return triggersList
    }

    private fun jsonToBundle(json: JSONObject): Bundle {
        val bundle = Bundle()

        try {
            val iter = json.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                // Every value is stored as text: numbers become decimal strings and nested JSON
                // becomes its serialized form.
                val value = json.getString(key)
                bundle.putString(key, value)
            }
        } catch (e: JSONException) {
            // On failure the Bundle keeps only the keys copied before the error, and parsing
            // continues with that partial Bundle.
            Logger.v("jsonToBundle() : $e")
        }
        return bundle
    }
}
