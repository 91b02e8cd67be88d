/*
 * Receives JSON messages posted by page script through the single JavascriptInterface method
 * callback, takes the event name from "type" or else "eventName", and routes each recognised name
 * to a private handler. Handlers turn payloads into platform intents, broadcasts, replies to the
 * page, or calls on the JsBridgeListener. Because JavascriptInterface methods run on a WebView
 * background thread, listener calls that touch the UI are posted with activity.runOnUiThread,
 * while others are called on the bridge thread. Several handlers accept a payload either flat or
 * wrapped in a second "data" object. OPEN_CG_WEBVIEW opens a further nudge through the
 * GamificationUIManager singleton.
 */
package com.telverix.hydra.gamification.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.ShareCompat
import com.telverix.hydra.gamification.ui.GamificationUIManager
import com.telverix.hydra.gamification.ui.containers.NudgeConfiguration
import org.json.JSONObject
import java.util.Locale

/**
 * JavaScript Bridge for CustomerGlu gamification SDK communication.
 *
 * Parses JS events and delegates to a [JsBridgeListener] for UI actions.
 *
 * ## Events handled
 * OPEN_DEEPLINK, OPEN_WEBLINK, OPEN_CG_WEBVIEW, SHARE, DIMENSIONS_UPDATE,
 * CLOSE, GAME_PLAYED, ANALYTICS, OPEN_WALLET,
 * REQUEST_API_DATA, REFRESH_API_DATA, HIDE_LOADER
 *
 * ## OPEN_CG_WEBVIEW
 * CG sends `{ data: { content: { type, campaignId, url }, container: {...}, hidePrevious } }`.
 * The bridge resolves the URL based on `content.type`:
 *   - `WALLET` → uses pre-supplied walletUrl
 *   - `CAMPAIGN` → builds URL from campaignId
 *   - `URL` → uses the url field directly
 *
 * @property context Context for broadcasts and intents
 * @property activity The hosting activity (for runOnUiThread, closing)
 * @property closeOnDeepLink Hydra-level setting: close container after deep link
 * @property webView The WebView for evaluateJavascript callbacks (can be null)
 * @property listener Callback interface for UI actions and analytics
 */
class GamificationJsBridge(
    private val context: Context,
    private val activity: Activity,
    private val closeOnDeepLink: Boolean,
    private val webView: WebView?,
    private val listener: JsBridgeListener
) {

    companion object {
        private const val TAG = "GamJsBridge"
    }

    /**
     * Single entry point from page script. A missing "type" and "eventName" leaves an empty name,
     * which falls to the unhandled branch. A "data" value that is absent or not an object reaches
     * handlers as null. Uppercasing with Locale.ROOT keeps the match independent of the device
     * locale.
     */
    @JavascriptInterface
    fun callback(message: String) {
        try {
            val json = JSONObject(message)
            // Example: {"eventName":"close"} has no "type", so the empty string falls back to
            // "close", which becomes "CLOSE".
            val type = json.optString("type", "").ifEmpty { json.optString("eventName", "") }
            val eventName = type.uppercase(Locale.ROOT)
            val data = json.optJSONObject("data")

            Log.d(TAG, "callback: eventName=$eventName")

            when (eventName) {
                "OPEN_DEEPLINK" -> handleOpenDeepLink(data)
                "OPEN_WEBLINK" -> handleOpenWebLink(data)
                "DIMENSIONS_UPDATE" -> handleDimensionsUpdate(data)
                "SHARE" -> handleShare(data)
                "CLOSE" -> handleClose()
                "HIDE_LOADER" -> activity.runOnUiThread { listener.onHideLoader() }
                "OPEN_WALLET" -> activity.runOnUiThread { listener.onOpenWallet() }
                "OPEN_CG_WEBVIEW" -> handleOpenCgWebView(data)
                "GAME_PLAYED" -> {
                    Log.d(TAG, "GAME_PLAYED event received")
                    // Unlike CLOSE or HIDE_LOADER, this listener call is not posted to the UI
                    // thread, so it runs on the bridge thread.
                    listener.onGamePlayed()
                }
                "REQUEST_API_DATA" -> handleRequestApiData(data)
                "REFRESH_API_DATA" -> handleRefreshApiData(data)
                "ANALYTICS" -> handleAnalytics(data)
                else -> Log.d(TAG, "callback: unhandled eventName=$eventName")
            }
        } catch (e: Exception) {
            // Catches malformed JSON and exceptions thrown synchronously by handlers; code inside
            // runOnUiThread lambdas runs later and is outside this try.
            Log.e(TAG, "callback: error parsing message", e)
        }
    }

    // ---- CLOSE ----

    private fun handleClose() {
        Log.d(TAG, "CLOSE")
        activity.runOnUiThread { listener.onClose() }
    }

    // ---- OPEN_DEEPLINK ----

    private fun handleOpenDeepLink(data: JSONObject?) {
        // Uses the inner "data" object when the payload wraps one, otherwise the payload itself;
        // the same unwrapping appears in several handlers below.
        val nestedData = data?.optJSONObject("data") ?: data
        // Returns only when there is no payload object; a missing deepLink key gives an empty
        // string, which continues through the steps below.
        val deepLink = nestedData?.optString("deepLink") ?: return
        Log.d(TAG, "OPEN_DEEPLINK: deepLink=$deepLink")

        // Host app broadcast
        val intent = Intent("CUSTOMERGLU_DEEPLINK_EVENT")
        // The host receives the whole unwrapped payload serialised as a JSON string, not just the
        // link.
        intent.putExtra("data", nestedData.toString())
        context.sendBroadcast(intent)
        Log.d(TAG, "  Broadcast CUSTOMERGLU_DEEPLINK_EVENT sent")

        // Direct handling
        val isHandledByCG = nestedData.optString("isHandledByCG", "false")
        // optString turns a JSON boolean true into "true", so both the string and boolean forms
        // enable direct handling here.
        if (isHandledByCG.equals("true", ignoreCase = true)) {
            try {
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                // NEW_TASK is required because context may not be an Activity; a failure such as
                // no matching activity is only logged.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(viewIntent)
                Log.d(TAG, "  ACTION_VIEW started for $deepLink")
            } catch (e: Exception) {
                Log.e(TAG, "  Failed to start ACTION_VIEW for $deepLink", e)
            }
        }

        // Called whether or not the ACTION_VIEW attempt ran or succeeded, and on the bridge
        // thread.
        listener.onOpenDeepLink(deepLink)

        // Always emit deep-link analytics
        val hasCtaCloseOnDeepLink = nestedData.has("closeOnDeepLink")
        val ctaCloseOnDeepLink = nestedData.optString("closeOnDeepLink", "false")
        listener.onDeepLinkEvent(
            mapOf(
                "deepLink" to deepLink,
                "isHandledByCG" to isHandledByCG,
                "closeOnDeepLink" to ctaCloseOnDeepLink,
            )
        )

        // deep_link_handling gate: closeOnDeepLink
        val shouldClose = if (hasCtaCloseOnDeepLink) {
            ctaCloseOnDeepLink.equals("true", ignoreCase = true)
        } else {
            closeOnDeepLink
        }
        if (shouldClose) {
            Log.d(TAG, "  Closing after deep link (bridgeLevel=$closeOnDeepLink ctaLevel=$ctaCloseOnDeepLink ctaPresent=$hasCtaCloseOnDeepLink)")
            activity.runOnUiThread { listener.onClose() }
        }
    }

    // ---- OPEN_WEBLINK ----

    private fun handleOpenWebLink(data: JSONObject?) {
        // Returns only on a null payload; a missing url gives an empty string. The log keeps at
        // most 80 characters of the URL.
        val url = data?.optString("url") ?: return
        Log.d(TAG, "OPEN_WEBLINK: url=${url.take(80)}")
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "  Failed to open web link: $url", e)
        }
        // The listener is notified even when starting the view intent threw.
        listener.onOpenWebLink(url)
    }

    // ---- DIMENSIONS_UPDATE ----

    private fun handleDimensionsUpdate(data: JSONObject?) {
        val nestedData = data?.optJSONObject("data") ?: data
        // A missing height defaults to 0.0 and, like any non-positive value, ends the handler
        // without a callback.
        val height = nestedData?.optDouble("height", 0.0) ?: return
        if (height <= 0) return
        val density = Resources.getSystem().displayMetrics.density
        // Scales by the system display density and truncates. Example: height 120.5 at density
        // 2.75 gives 331.375, which becomes 331 px.
        val heightPx = (height * density).toInt()
        Log.d(TAG, "DIMENSIONS_UPDATE: height=$height → ${heightPx}px")
        activity.runOnUiThread { listener.onDimensionsUpdate(heightPx) }
    }

    // ---- SHARE ----

    private fun handleShare(data: JSONObject?) {
        val text = data?.optString("text")
        val image = data?.optString("image")
        // Channel defaults to "OTHERS" when the key or the whole payload is missing; text and
        // image become empty strings when absent.
        val channelName = data?.optString("channelName", "OTHERS") ?: "OTHERS"
        Log.d(TAG, "SHARE: text=${text?.take(40)} image=${image?.take(40)} channel=$channelName")

        activity.runOnUiThread {
            // A non-empty image takes priority: the full payload is broadcast and no share sheet
            // opens, even if text is present.
            if (!image.isNullOrEmpty()) {
                // Image share — broadcast for host app
                val intent = Intent("CUSTOMERGLU_SHARE_EVENT")
                intent.putExtra("data", data?.toString() ?: "")
                context.sendBroadcast(intent)
            } else if (!text.isNullOrEmpty()) {
                // Text share — open Android share sheet
                val isWhatsApp = channelName.equals("WHATSAPP", ignoreCase = true)
                // For WHATSAPP in any case, a share targeted at package com.whatsapp is tried
                // first. When no activity there handles it, startActivity throws and the generic
                // chooser opens instead.
                if (isWhatsApp) {
                    try {
                        val whatsApp = Intent(Intent.ACTION_SEND)
                        whatsApp.setPackage("com.whatsapp")
                        whatsApp.setType("text/plain")
                        whatsApp.putExtra(Intent.EXTRA_TEXT, text)
                        activity.startActivity(whatsApp)
                    } catch (e: Exception) {
                        // WhatsApp not installed — fall through to chooser
                        ShareCompat.IntentBuilder(activity)
                            .setType("text/plain")
                            .setText(text)
                            .startChooser()
                    }
                } else {
                    ShareCompat.IntentBuilder(activity)
                        .setType("text/plain")
                        .setText(text)
                        .startChooser()
                }
            }

            // Runs for every SHARE event, including one with neither text nor image, after any
            // share attempt.
            listener.onShare(text, image, channelName)
        }
    }

    // ---- OPEN_CG_WEBVIEW ----

    private fun handleOpenCgWebView(data: JSONObject?) {
        // Returns only when there is no payload at all; missing content or container objects
        // produce empty strings and zero heights.
        val nestedData = data?.optJSONObject("data") ?: data ?: return
        Log.d(TAG, "OPEN_CG_WEBVIEW: data=$nestedData")

        // CG sends nested data format:
        // { data: { content: { type, campaignId, url }, container: {...}, hidePrevious } }
        val content = nestedData.optJSONObject("content")
        val container = nestedData.optJSONObject("container")

        // Extract content data
        val contentType = content?.optString("type", "") ?: ""
        val contentUrl = content?.optString("url", "") ?: ""
        val campaignId = content?.optString("campaignId", "") ?: ""

        // Extract container dimensions from CG
        val containerType = container?.optString("type", "") ?: ""
        // Heights are read as strings and then parsed, so both "0.4" and a numeric 0.4 work;
        // absent or unparsable values become 0.0.
        val absHeight = try { container?.optString("absoluteHeight", "0")?.toDouble() ?: 0.0 } catch (_: Exception) { 0.0 }
        val relHeight = try { container?.optString("relativeHeight", "0")?.toDouble() ?: 0.0 } catch (_: Exception) { 0.0 }

        // Extract top-level flags
        val hidePrevious = nestedData.optString("hidePrevious", "false")
            .equals("true", ignoreCase = true)
        val ctaCloseOnDeepLink = nestedData.optString("closeOnDeepLink", "false")
            .equals("true", ignoreCase = true)
        // Either flag makes the new nudge close on deep link.
        val shouldCloseOnDeepLink = ctaCloseOnDeepLink || hidePrevious

        Log.d(TAG, "  type=$contentType campaignId=$campaignId layout=$containerType hidePrevious=$hidePrevious closeOnDeepLink=$shouldCloseOnDeepLink")

        // Instantiate a new webview nudge from the bridge itself
        val mgr = GamificationUIManager.getInstance()
        // Checked before posting, so a missing manager ends the handler without any listener call.
        if (mgr == null) {
            Log.e(TAG, "  OPEN_CG_WEBVIEW: GamificationUIManager.instance is null — cannot open campaign")
            return
        }

        activity.runOnUiThread {
            // The content type picks the URL source. Example: type "campaign" with campaignId "c1"
            // becomes "CAMPAIGN" and uses getCampaignUrl("c1"); a null result opens nothing. Any
            // other type, including an empty one, uses content.url. Every branch passes opacity
            // 0.5 and maps an empty container type to a null layout.
            when (contentType.uppercase(Locale.ROOT)) {
                "WALLET" -> {
                    val walletUrl = mgr.walletUrl
                    if (walletUrl != null) {
                        mgr.openCampaign(activity, NudgeConfiguration(
                            layout = containerType.ifEmpty { null },
                            url = walletUrl,
                            campaignId = "",
                            closeOnDeepLink = shouldCloseOnDeepLink,
                            opacity = 0.5,
                            absoluteHeight = absHeight,
                            relativeHeight = relHeight,
                        ))
                    } else {
                        Log.d(TAG, "  WALLET: no wallet URL available")
                    }
                }
                "CAMPAIGN" -> {
                    val campaignUrl = mgr.getCampaignUrl(campaignId)
                    if (campaignUrl != null) {
                        mgr.openCampaign(activity, NudgeConfiguration(
                            layout = containerType.ifEmpty { null },
                            url = campaignUrl,
                            campaignId = campaignId,
                            closeOnDeepLink = shouldCloseOnDeepLink,
                            opacity = 0.5,
                            absoluteHeight = absHeight,
                            relativeHeight = relHeight,
                        ))
                    } else {
                        Log.d(TAG, "  CAMPAIGN: no URL for campaignId=$campaignId")
                    }
                }
                else -> {
                    if (contentUrl.isNotEmpty()) {
                        mgr.openCampaign(activity, NudgeConfiguration(
                            layout = containerType.ifEmpty { null },
                            url = contentUrl,
                            campaignId = campaignId,
                            closeOnDeepLink = shouldCloseOnDeepLink,
                            opacity = 0.5,
                            absoluteHeight = absHeight,
                            relativeHeight = relHeight,
                        ))
                    } else {
                        Log.d(TAG, "  URL type but no URL provided")
                    }
                }
            }

            // hidePrevious also closes the CURRENT activity (the one hosting this
            // bridge). Independent of the closeOnDeepLink decision above: hidePrevious is
            // explicitly "remove the current screen once the new one opens". Close AFTER
            // calling openCampaign so the new sibling activity is already in the task stack.
            if (hidePrevious) {
                Log.d(TAG, "  hidePrevious=true → closing current activity")
                listener.onClose()
            }

            // Receives the raw content.url and campaignId, even for WALLET or CAMPAIGN where the
            // opened URL differs, and even when no nudge was opened.
            listener.onOpenCgWebView(
                url = contentUrl,
                campaignId = campaignId,
            )
        }
    }

    // ---- REQUEST_API_DATA ----

    private fun handleRequestApiData(data: JSONObject?) {
        val nestedData = data?.optJSONObject("data") ?: data
        val requestId = nestedData?.optString("requestId", "") ?: ""
        Log.d(TAG, "REQUEST_API_DATA: requestId=$requestId")

        // The reply only echoes requestId, which is empty when the request has none.
        // JSONObject.toString yields a literal that is passed straight to the page's sdkCallback
        // function.
        val response = JSONObject().apply {
            put("eventName", "REQUEST_API_RESULT")
            put("data", JSONObject().apply { put("requestId", requestId) })
        }
        // evaluateJavascript must be called on the UI thread. With a null webView no reply is
        // sent.
        activity.runOnUiThread {
            webView?.evaluateJavascript("sdkCallback($response);", null)
            Log.d(TAG, "  Sent REQUEST_API_RESULT callback to JS")
        }
    }

    // ---- REFRESH_API_DATA ----

    private fun handleRefreshApiData(data: JSONObject?) {
        val nestedData = data?.optJSONObject("data") ?: data
        val requestId = nestedData?.optString("requestId", "") ?: ""
        Log.d(TAG, "REFRESH_API_DATA: requestId=$requestId")

        // Same reply shape as REQUEST_API_DATA, differing only in eventName.
        val response = JSONObject().apply {
            put("eventName", "REFRESH_API_DATA_RESULT")
            put("data", JSONObject().apply { put("requestId", requestId) })
        }
        activity.runOnUiThread {
            webView?.evaluateJavascript("sdkCallback($response);", null)
            Log.d(TAG, "  Sent REFRESH_API_DATA_RESULT callback to JS")
        }
    }

    // ---- ANALYTICS ----

    private fun handleAnalytics(data: JSONObject?) {
        val nestedData = data?.optJSONObject("data")
        // Lookup order is inner event_name, then top-level event_name, then top-level eventName,
        // and the first non-empty value wins. Example:
        // {"eventName":"x","data":{"event_name":"CAMPAIGN_PLAY"}} yields CAMPAIGN_PLAY. When none
        // is found the handler returns with no listener call.
        val eventName = nestedData?.optString("event_name")?.takeIf { it.isNotEmpty() }
            ?: data?.optString("event_name")?.takeIf { it.isNotEmpty() }
            ?: data?.optString("eventName")?.takeIf { it.isNotEmpty() }
            ?: return
        Log.d(TAG, "ANALYTICS: event_name=$eventName")

        // CG campaign-specific events
        if (eventName.equals("CAMPAIGN_PLAY", ignoreCase = true)) {
            Log.d(TAG, "  CAMPAIGN_PLAY detected → game_played BE event")
            listener.onCampaignPlay()
        } else if (eventName.equals("GAME_PLAYED", ignoreCase = true)) {
            Log.d(TAG, "  GAME_PLAYED detected in ANALYTICS → game_completed + resync")
            listener.onGamePlayed()
        } else {
            // Other names are only logged here; they are still forwarded as general analytics
            // below.
            Log.d("events by Hydra", eventName)
        }

        // Special case: reward_seen
        val campaignDetails = nestedData?.optJSONObject("campaign_details")
            ?: data?.optJSONObject("campaign_details")
        if (campaignDetails != null) {
            val rewardStatus = campaignDetails.optString("reward_status", "")
            // "UNSEEN" also contains "SEEN", so it is excluded explicitly. Example: "REWARD_SEEN"
            // fires onRewardSeen, while "REWARD_UNSEEN" does not.
            if (rewardStatus.contains("SEEN", ignoreCase = true)
                && !rewardStatus.contains("UNSEEN", ignoreCase = true)
            ) {
                // A null fallback means missing keys reach the listener as null, not as empty
                // strings.
                val rewardId = campaignDetails.optString("reward_user_id", null)
                val campId = campaignDetails.optString("campaign_id", null)
                val rewardType = campaignDetails.optString("reward_type", null)
                Log.d(TAG, "  reward_seen: status=$rewardStatus id=$rewardId")
                listener.onRewardSeen(rewardId, campId, rewardType)
            }
        }

        // Forward as general analytics event
        val props = mutableMapOf<String, Any?>()
        // Properties come from the inner object when present, otherwise from the top-level
        // payload. Values are raw org.json values, such as nested objects or JSONObject.NULL.
        val src = nestedData ?: data
        src?.keys()?.forEach { key -> props[key] = src.opt(key) }
        // Runs for every event that got this far, so CAMPAIGN_PLAY and GAME_PLAYED lead to two
        // listener calls each.
        listener.onAnalyticsEvent(eventName, props)
    }
}
