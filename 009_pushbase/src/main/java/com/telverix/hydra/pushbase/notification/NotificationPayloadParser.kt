/*
 * Turns the string extras of a push intent Bundle into a NotificationPayload. parsePayload reads
 * flat keys directly and hands the JSON-encoded keys body, expandableDetails and custom to private
 * helpers, which build a NotificationBody, a NotificationExpandedDetails with CTA and Media lists,
 * and a key-value map. The class keeps no mutable state between calls. Only parseCustomData
 * catches errors; malformed JSON, missing required fields or unknown enum names elsewhere throw
 * out of parsePayload.
 */
package com.telverix.hydra.pushbase.notification

import android.os.Bundle
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.Util
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.CTATYPE
import com.telverix.hydra.pushbase.notification.model.GATEWAY
import com.telverix.hydra.pushbase.notification.model.Media
import com.telverix.hydra.pushbase.notification.model.NotificationBody
import com.telverix.hydra.pushbase.notification.model.NotificationExpandedDetails
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.notification.model.STYLE
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

class NotificationPayloadParser {

    private val tag = "NotificationPayloadParser"

    /**
     * Parse notification payload from bundle to NotificationPayload data class
     * @param payload as bundle (extras of push notification intent)
     * @param isFromPullRoute flag to check if the notification came from pull route
     * @return NotificationPayload object
     */
    fun parsePayload(payload: Bundle, isFromPullRoute: Boolean = false): NotificationPayload {
        // Absent keys fall back to empty strings here, while campaignId, variationId and senderId
        // stay null when absent.
        val accountId: String = payload.getString("accountId", "")
        val messageId: String = payload.getString("messageId", "")
        // valueOf matches names exactly, so an absent key gives GATEWAY.fcm, but a value naming no
        // constant throws IllegalArgumentException.
        val gateway: GATEWAY = GATEWAY.valueOf(payload.getString("gateway", GATEWAY.fcm.name))
        val campaignId: String? = payload.getString("campaignId")
        val cuid: String = payload.getString("cuid")?:""
        val scope: String = payload.getString("scope")?:""
        val variationId: String? = payload.getString("variationId")
        val senderId: String? = payload.getString("senderId")
        val senderSource: String = payload.getString("senderSource")?:""
        val body: NotificationBody = parseBody(payload)
        val expandedDetails: NotificationExpandedDetails? = parseExpandedDetails(payload)
        val customData: Map<String, String> = parseCustomData(payload)
        // validity stays a string and is "0" when the key is absent.
        val validity = payload.getString("validity", "0")

        // Arguments are positional, so their order must follow the NotificationPayload
        // constructor; the original Bundle travels along, and the timestamp marks when parsing
        // happened.
        return NotificationPayload(
            accountId,
            messageId,
            gateway,
            campaignId,
            cuid,
            scope,
            variationId,
            senderId,
            senderSource,
            body,
            expandedDetails,
            "",
            customData,
            payload,
            validity,
            Util.getCurrentTimeStamp(),
            isFromPullRoute
        )
    }

    /**
     * Extracts the details of body from @param payload
     */
    private fun parseBody(payload: Bundle): NotificationBody {
        // Without a body key the result has a null title, image and CTA and an empty message; with
        // one, message is required and getString throws JSONException if it is missing, while
        // title and image default to empty strings.
        return if(payload.getString("body") != null){
            val bodyJSONObj = JSONObject(payload.getString("body")!!)
            NotificationBody(
                bodyJSONObj.optString("title"),
                bodyJSONObj.getString("message"),
                bodyJSONObj.optString("image"),
                if (bodyJSONObj.optString("cta").isNullOrBlank().not()){
                    parseCTA(JSONObject(bodyJSONObj.optString("cta")))
                }else{
                    null }
            )
        }else{
            NotificationBody(null, "", null, null)
        }
    }

    /**
     * Extracts the details of expanded details from @param payload
     */
    private fun parseExpandedDetails(payload: Bundle): NotificationExpandedDetails? {
        // Returns null when the key is absent; when present, message and style are required and
        // style must name a STYLE constant exactly.
        return if (payload.getString("expandableDetails")!=null){
            val expandedDetailsJSONObj = JSONObject(payload.getString("expandableDetails")!!)
            NotificationExpandedDetails(
                expandedDetailsJSONObj.getString("message"),
                expandedDetailsJSONObj.optString("image"),
                if(expandedDetailsJSONObj.optString("ctas").isNullOrBlank().not()) {
                    parseCTAList(JSONArray(expandedDetailsJSONObj.optString("ctas")))
                } else {
                    arrayListOf() },
                STYLE.valueOf(expandedDetailsJSONObj.getString("style")),
                if(expandedDetailsJSONObj.optString("media").isNullOrBlank().not()){
                    parseMediaList(JSONArray(expandedDetailsJSONObj.optString("media")))
                } else {
                    arrayListOf()
                }
            )
        } else null
    }

    private fun parseMediaList(mediaJSONArray: JSONArray): ArrayList<Media> {
        val mediaList = arrayListOf<Media>()

        // Each element must be a JSON object or getJSONObject throws; missing url, text or type
        // become empty strings.
        for (i in 0 until mediaJSONArray.length()) {
            val mediaJSONObject: JSONObject = mediaJSONArray.getJSONObject(i)
            val url = mediaJSONObject.optString("url")
            val text = mediaJSONObject.optString("text")
            val type = mediaJSONObject.optString("type")
            mediaList.add(Media(url,text,type))
        }
        return mediaList
    }

    private fun parseCTA(ctaJSONObject: JSONObject): CTA {
        // A missing type becomes an empty string, which CTATYPE.valueOf rejects with
        // IllegalArgumentException, so every CTA needs a valid type.
        return CTA(ctaJSONObject.optString("actionText"),
                CTATYPE.valueOf(ctaJSONObject.optString("type")),
                ctaJSONObject.optString("action"))
    }

    private fun parseCTAList(ctaJSONArray: JSONArray): ArrayList<CTA> {
        val ctaMaxCount = 3  // To limit the no: of CTAs parsed
        // Only the leading entries are kept: five CTAs give min(5, 3) = 3, so the first three
        // survive; two CTAs give two.
        val ctaCount = min(ctaJSONArray.length(),ctaMaxCount)
        val ctaList = arrayListOf<CTA>()
        for (i in 0 until ctaCount) {                    //To get at most 3 items from CTAs
            val expandedCTAObject: JSONObject = ctaJSONArray.getJSONObject(i)
            val actionButton = parseCTA(expandedCTAObject)
            ctaList.add(actionButton)
        }

        return ctaList
    }

    /**
     * Extracts the details of customData from @param payload
     */
    private fun parseCustomData(payload: Bundle): MutableMap<String, String> {
        val customData: MutableMap<String, String> = mutableMapOf<String, String>()

        // Any failure, such as invalid JSON or a non-object element, is logged and ends the loop,
        // yet earlier entries remain: valid, valid, then a number yields a two-entry map. A
        // repeated key keeps the later value; a missing key is stored under the empty string.
        try {
            val customArrayJsonObj = payload.getString("custom")
            if (customArrayJsonObj!=null) {
                val dataJsonArray = JSONArray(customArrayJsonObj)
                for (i in 0 until dataJsonArray.length()) {
                    val jsonObject = dataJsonArray.getJSONObject(i)
                    customData[jsonObject.optString("key")] = jsonObject.optString("value")
                }
            }
        }catch (e:Exception){
            Logger.v("Parsing exception in parseCustomData : ${e.message} with payload : $payload")
        }
        return customData
    }
}
