package com.telverix.hydra.android.sdk.analytics

import com.telverix.hydra.android.sdk.inapp.InAppManager
import com.telverix.hydra.android.sdk.push.HydraPushManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.android.sdk.utils.Util

/**
 * Implementation of sign-out flow.
 *
 * Ordering:
 *  1. Fire the `user_signout` custom event (only for a non-blank cuid).
 *  2. Sign out of gamification and the anonymous flow.
 *  3. Clear InApp / Push state and cache the push info.
 *  4. Wipe [SharedPrefsHelper] and restore the cached push token and permission.
 *  5. Re-initialize the anonymous flow and update the visitor profile consent.
 */
internal suspend fun AnalyticsManager.pushUserSignOutFlow(cuid: String) {
    //
    // 1. Fire sign-out event before the flows are signed out.
    //
    if (cuid.isNotBlank()) {
        val attributes = buildUserEventAttributes(cuid)

        // Compute session duration from the stored session start timestamp.
        val sessionStart = SharedPrefsHelper.read("EVENT_SESSION_AT", 0L)
        // A stored start of 0 means no session was recorded, so the duration is reported as 0
        // rather than the full epoch time. Example: a start 90,500 ms ago gives 90 seconds, since
        // integer division truncates.
        val sessionDuration = if (sessionStart > 0L) {
            (System.currentTimeMillis() - sessionStart) / 1000
        } else 0L

        attributes["session_duration"] = sessionDuration
        attributes["logout_trigger"] = "user_initiated"

        // A copy of the attributes is passed, so the local map is not shared with the tracker.
        coreState.anonymousFlowManager?.trackUserEvent(cuid, "user_signout", HashMap(attributes))
    }

    //
    // 2. Sign out of gamification and the anonymous flow.
    //
    coreState.gamificationFlowManager?.onSignOut()
    // This runs after the event above, so the event is still sent under the signed-in cuid.
    coreState.anonymousFlowManager?.signOut()

    //
    // 3. Clear InApp and Push state, then cache the push info.
    //
    InAppManager.onLogout(context, "")
    HydraPushManager.onLogOut(context)
    // The push info must be cached before removeAll below, or the token and permission would be
    // lost with the other prefs.
    Util.cachePushInfo()

    //
    // 4. Wipe all prefs, then restore the cached push token and permission.
    //
    SharedPrefsHelper.removeAll()

    // The casts throw if the cache lacks either entry or holds another type.
    val cachedData = Util.getCachedData()
    SharedPrefsHelper.write(
        "PUSH_TOKEN",
        cachedData["push_token"] as String
    )
    SharedPrefsHelper.write(
        "PUSH_PERMISSION_GRANTED",
        cachedData["push_permission"] as Boolean
    )

    //
    // 5. Re-run anonymous flow init so the visitor session is fresh.
    //
    flowInitialized.set(false)
    // The flag is reset first; otherwise initializeFlow could treat the flow as already set up and
    // skip creating a fresh visitor.
    initializeFlow()

    //
    // 5a. Update the fresh visitor's profile with the push-permission flag
    //     as `consent` ("yes"/"no"), using the value restored in step 4.
    //
    getVisitorSession()?.let { session ->
        val pushConsent = SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED", true)
        val consentValue = if (pushConsent) "yes" else "no"

        val extendedFields = mapOf<String, Any>("consent" to consentValue)
        val profileRequest = buildVisitorProfileRequest(
            session.visitorExternalId,
            extendedFields
        )

        // A failed consent update is logged and swallowed, so sign-out still completes.
        try {
            coreState.anonymousFlowManager?.updateVisitorProfile(
                session.visitorExternalId,
                profileRequest
            )
        } catch (e: Exception) {
            Logger.e("pushUserSignOut", "updateVisitorProfile (consent) failed: ${e.message}")
        }
    }
}
