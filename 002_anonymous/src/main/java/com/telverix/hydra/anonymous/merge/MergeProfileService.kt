/*
 * Merges the stored anonymous visitor into a known user identified by cuid. mergeUserProfile
 * checks that a visitor ID exists and has buildMergeRequest combine identifiers, push token and
 * session context into one MergeRequest. It then records the identifier type and the MERGED state
 * before awaiting the network call. A failed call is logged and, when a scheduler was supplied,
 * the same request is handed to it, so no error reaches the caller.
 */
package com.telverix.hydra.anonymous.merge

import android.util.Log
import android.util.Patterns
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.IDBManager
import com.telverix.hydra.anonymous.interfaces.IEventManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import com.telverix.hydra.anonymous.merge.dto.MergeIdentifier
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import com.telverix.hydra.anonymous.merge.dto.MergeUser
import com.telverix.hydra.anonymous.merge.dto.MergeUserProfile
import com.telverix.hydra.anonymous.merge.dto.MergeVisitor
import com.telverix.hydra.anonymous.visitor.dto.CommunicationChannel
import java.util.ArrayList
import java.util.HashMap

/**
 * Handles the user identity / profile merge flow.
 *
 * This service:
 *  1. Reads the anonymous visitor ID from storage
 *  2. Builds a [MergeRequest] combining visitor + user identity data
 *  3. Updates local state to MERGED and persists the identifier type
 *  4. Fires off the merge API call — on failure, schedules a WorkManager retry
 *
 * @param retryScheduler Optional WorkManager scheduler. Pass `null` to disable
 *        WorkManager fallback.
 */
class MergeProfileService(
    private val eventManager: IEventManager,
    private val networkManager: INetworkManager,
    private val analyticsManager: IAnalyticsManager,
    private val dbManager: IDBManager,
    private val retryScheduler: IMergeRetryScheduler? = null
) {

    companion object {
        private const val TAG = "MergeProfileService"
    }

    suspend fun mergeUserProfile(
        cuid: String,
        userData: HashMap<String, Any>,
        identifierType: String? = null
    ) {
        // Without a stored visitor ID or a non-blank cuid, the call is a logged no-op and no local
        // state changes.
        val visitorId = analyticsManager.getVisitorId()

        if (visitorId != null && cuid.isNotBlank()) {
            val mergeRequest = buildMergeRequest(visitorId, cuid, userData, identifierType)

            val determinedIdentifierType = when {
                !identifierType.isNullOrBlank() -> identifierType
                !Patterns.EMAIL_ADDRESS.matcher(cuid).matches() ->
                    if (cuid.all { it.isDigit() || it == '+' }) "mobile" else "externalId"
                else -> "email"
            }
            // Saved before the network call, so getCuidIdentifierType reflects this merge even if
            // the call later fails.
            analyticsManager.saveCuidIdentifierType(determinedIdentifierType)

            // Update local state to MERGED before making API call
            analyticsManager.setUserState("MERGED")
            Log.d(TAG, "mergeUserProfile: state set to MERGED visitorId=$visitorId identifierType=$determinedIdentifierType")

            // The merge is awaited, so the user events flushed after it go out once it has been
            // attempted; its exceptions do not reach the caller.
            try {
                networkManager.mergeVisitorProfile(mergeRequest)
                Log.d(TAG, "mergeUserProfile: API call succeeded visitorId=$visitorId")
            } catch (e: Exception) {
                Log.e(TAG, "mergeUserProfile: API call failed - ${e.message}, scheduling WorkManager retry")
                // With no scheduler configured, a failure is only logged, and the MERGED state set
                // above is kept.
                retryScheduler?.schedule(mergeRequest)
            }
        } else {
            Log.w(TAG, "mergeUserProfile: visitorId or cuid may be null, skipping merge")
        }
    }

    private fun buildMergeRequest(
        visitorId: String,
        cuid: String,
        userData: HashMap<String, Any>,
        identifierType: String?
    ): MergeRequest {
        // Values that are absent or not Strings become null, so a wrongly typed entry is dropped
        // rather than failing a cast.
        val firstName = userData["first_name"] as? String
        val lastName = userData["last_name"] as? String
        val email = userData["email"] as? String
        val phone = userData["phone"] as? String

        // Collects the profile identifiers in order: email, then phone, then the cuid fallback
        // below.
        val mobileChannels = ArrayList<MergeIdentifier>()

        if (!email.isNullOrBlank()) {
            mobileChannels.add(MergeIdentifier("email", email))
        }
        if (!phone.isNullOrBlank()) {
            mobileChannels.add(MergeIdentifier("mobile", phone))
        }

        // cuid becomes an identifier only when userData gave neither a usable email nor phone. It
        // is classified by the same rules the caller applies.
        if (mobileChannels.isEmpty() && cuid.isNotBlank()) {
            val effectiveIdentifierType = when {
                !identifierType.isNullOrBlank() -> identifierType
                !Patterns.EMAIL_ADDRESS.matcher(cuid).matches() ->
                    if (cuid.all { it.isDigit() || it == '+' }) "mobile" else "externalId"
                else -> "email"
            }
            mobileChannels.add(MergeIdentifier(effectiveIdentifierType, cuid))
            Log.d(TAG, "buildMergeRequest: cuid added as identifier type=$effectiveIdentifierType value=$cuid")
        }

        val communicationChannels = ArrayList<CommunicationChannel>()
        // A channel is added only when a push token is stored; otherwise the profile is sent with
        // an empty channel list.
        val fcmToken = analyticsManager.getFcmToken()
        if (fcmToken != null) {
            communicationChannels.add(
                CommunicationChannel(
                    type = "android",
                    value = fcmToken,
                    attributes = mapOf("gateway" to "fcm")
                )
            )
        }

        val userProfile = MergeUserProfile(
            firstName = firstName,
            lastName = lastName,
            identifiers = mobileChannels,
            commChannels = communicationChannels
        )

        // The visitor is referenced by its id. The context carries system data for the current
        // event session, which is created if none exists yet.
        return MergeRequest(
            visitor = MergeVisitor(identifierValue = visitorId, identifierName = "id"),
            user = MergeUser(profiles = listOf(userProfile)),
            context = eventManager.getVisitorSystemData(analyticsManager.getOrCreateEventSessionId())
        )
    }
}
