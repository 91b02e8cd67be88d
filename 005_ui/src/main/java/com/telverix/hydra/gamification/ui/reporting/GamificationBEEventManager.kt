package com.telverix.hydra.gamification.ui.reporting

import android.os.SystemClock
import android.util.Log
import com.telverix.hydra.gamification.GamificationFlowManager
import com.telverix.hydra.gamification.model.EntryPointData

/**
 * Centralised manager for all gamification BE events.
 * Handles deduplication – game_open fires at most once per
 * (entryPointId × screenName) combination, game_completed at most once
 * per play session, and reward_seen at most once per reward or campaign ID.
 *
 * Call [onSignOut] when the host app logs out or switches user;
 * all dedup state is then cleared so events can fire for the new session.
 */
class GamificationBEEventManager(
    private val flowManager: GamificationFlowManager
) {

    companion object {
        private const val TAG = "GamBEEvents"

        /**
         * Container types that correspond to a *game surface*.
         * When a game_open fires the campaign type is the game type.
         */
        private val GAME_SURFACES = setOf("FLOATING", "POPUP", "AD_POPUP")

        /**
         * Container types that correspond to a *content surface*.
         */
        private val CONTENT_SURFACES = setOf("BANNER", "EMBEDDED", "LOYALTY")
    }

    // ── Deduplication state ──────────────────────────────────────────────
    private val gameOpenFired = mutableSetOf<Pair<String, String>>()   // entryPointId × screen

    private var gameCompletedFired = false

    private val rewardSeenFired = mutableSetOf<String>()   // reward ID or campaign ID

    // ── Session timing ───────────────────────────────────────────────────
    private var gamePlayedStartMs: Long = 0L


    fun reportGameOpen(entryPoint: EntryPointData, screenName: String) {
        val containerType = entryPoint.mobile?.container?.type?.uppercase() ?: return

        // Content surfaces and unknown types are ignored here; banners report through
        // reportBannerGameOpen instead.
        if (containerType !in GAME_SURFACES) {
            return
        }

        val key = entryPoint.id to screenName
        // The key is added before the campaign lookups, so an early return below still counts as
        // fired and blocks a retry for this pair.
        if (!gameOpenFired.add(key)) {
            Log.d(TAG, "game_open DEDUP: already fired for ep=${entryPoint.id} screen=$screenName")
            return
        }

        // A new game_open starts a play session, so game_completed may fire once more.
        gameCompletedFired = false

        // Get campaign data from flow manager
        val firstContent = entryPoint.mobile?.content?.firstOrNull() ?: return
        val campaignId = firstContent.campaignId ?: return
        val campaign = flowManager.getCampaign(campaignId)

        val attrs = hashMapOf<String, Any>(
            "campaign_id" to campaignId,
            "entry_surface" to containerType,
            "entry_point_id" to entryPoint.id,
            "entry_point_location" to screenName
        )
        campaign?.type?.let { attrs["game_type"] = it }
        entryPoint.mobile?.container?.bannerId?.let { attrs["embed_id"] = it }

        reportEvent("game_open", attrs)
    }
    fun reportBannerGameOpen(
        entryPoint: EntryPointData,
        screenName: String,
        actionType: String?,
        actionUrl: String?
    ) {
        // This shares gameOpenFired with reportGameOpen, so the same entry point and screen opened
        // by either path fires only once.
        val key = entryPoint.id to screenName
        if (!gameOpenFired.add(key)) return

        gameCompletedFired = false

        val firstContent = entryPoint.mobile?.content?.firstOrNull() ?: return
        val campaignId = firstContent.campaignId ?: return
        val campaign = flowManager.getCampaign(campaignId)

        val attrs = hashMapOf<String, Any>(
            "campaign_id" to campaignId,
            "entry_surface" to "BANNER",
            "entry_point_id" to entryPoint.id,
            "entry_point_location" to screenName
        )
        campaign?.type?.let { attrs["game_type"] = it }
        entryPoint.mobile?.container?.bannerId?.let { attrs["embed_id"] = it }

        // Attach the banner's action URL to game_open
        when (actionType?.uppercase()) {
            "OPEN_DEEPLINK" -> actionUrl?.let { attrs["deep_link_url"] = it }
            "OPEN_WEBLINK"  -> actionUrl?.let { attrs["hyper_link_url"] = it }
        }

        reportEvent("game_open", attrs)
    }

    fun reportGameViewed(campaignId: String, loadTimeMs: Long) {
        val campaign = flowManager.getCampaign(campaignId)
        // Numeric values are sent as strings, e.g. 1250L becomes "1250".
        val attrs = hashMapOf<String, Any>(
            "campaign_id" to campaignId,
            "load_time_ms" to loadTimeMs.toString()  // snake_case
        )
        campaign?.type?.let { attrs["game_type"] = it }

        reportEvent("game_viewed", attrs)
    }

    /**
     * game_played — fired when user starts interacting with the game
     */
    fun reportGamePlayed(campaignId: String) {
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so the later
        // difference is not affected by wall-clock changes.
        gamePlayedStartMs = SystemClock.elapsedRealtime()
        gameCompletedFired = false  // reset so game_completed can fire

        val campaign = flowManager.getCampaign(campaignId)

        val attrs = hashMapOf<String, Any>(
            "campaign_id" to campaignId
        )
        campaign?.type?.let { attrs["game_type"] = it }

        reportEvent("game_played", attrs)
    }

    /**
     * game_completed — fired when user finishes a game
     */
    fun reportGameCompleted(campaignId: String) {
        // The flag is a single boolean for the whole manager, not per campaign; completing one
        // campaign blocks another until game_played or game_open resets it.
        if (gameCompletedFired) {
            Log.d(TAG, "game_completed DEDUP: already fired this session")
            return
        }
        gameCompletedFired = true

        val campaign = flowManager.getCampaign(campaignId)

        val attrs = hashMapOf<String, Any>(
            "campaign_id" to campaignId
        )
        campaign?.type?.let { attrs["game_type"] = it }

        // Calculate total time if we have start time
        if (gamePlayedStartMs > 0) {
            val elapsed = SystemClock.elapsedRealtime() - gamePlayedStartMs
            attrs["total_time_ms"] = elapsed.toString()  // snake_case
            gamePlayedStartMs = 0L
        }

        reportEvent("game_completed", attrs)
    }

    /**
     * reward_seen — fired once per reward ID, or per campaign ID when no reward ID is given
     */
    fun reportRewardSeen(
        rewardUserId: String?,
        campaignId: String?,
        rewardType: String?
    ) {

        // When the reward ID is null the campaign ID becomes the key, so one campaign's key could
        // match another reward's ID. With both null the event is not sent and nothing is recorded.
        val dedupKey = rewardUserId ?: campaignId ?: return
        if (!rewardSeenFired.add(dedupKey)) {
            Log.d(TAG, "reward_seen DEDUP: already fired for key=$dedupKey")
            return
        }

        val attrs = hashMapOf<String, Any>()
        rewardUserId?.let { attrs["reward_id"] = it }
        campaignId?.let { attrs["campaign_id"] = it }
        rewardType?.let { attrs["reward_type"] = it }

        reportEvent("reward_seen", attrs)
    }


    fun reportContentOpen(pageId: String?, contentSurface: String) {
        val attrs = hashMapOf<String, Any>(
            "content_surface" to contentSurface
        )
        pageId?.let { attrs["page_id"] = it }

        reportEvent("content_open", attrs)
    }

    fun reportContentViewed(pageId: String?, contentSurface: String, loadTimeMs: Long) {
        val attrs = hashMapOf<String, Any>(
            "content_surface" to contentSurface,
            "load_time_ms" to loadTimeMs.toString()
        )
        pageId?.let { attrs["page_id"] = it }

        reportEvent("content_viewed", attrs)
    }

    /**
     * This also clears the play start time, so a completion after sign-out carries no
     * total_time_ms.
     */
    fun onSignOut() {
        gameOpenFired.clear()
        gameCompletedFired = false
        rewardSeenFired.clear()
        gamePlayedStartMs = 0L
        Log.d(TAG, "Dedup state cleared on sign-out")
    }

    // ── Internal send helper ─────────────────────────────────────────────

    private fun reportEvent(eventName: String, attributes: HashMap<String, Any>) {
        Log.d(TAG, "reportEvent: $eventName attrs=$attributes")
        // With no reporter the event is only logged, yet the dedup state is already updated, so a
        // later retry with a reporter set is still suppressed.
        flowManager.beReporter?.reportBEEvent(eventName, attributes)
            ?: Log.w(TAG, "beReporter is null — event $eventName dropped")
    }
}
