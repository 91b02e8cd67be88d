/*
 * Decides whether the stored visitor session can be kept or a visitor must be registered with the
 * backend, and makes sure visitor auth has run before returning. initializeVisitorSession reads
 * the stored session from the analytics manager. On the create path it builds a request with
 * buildCreateVisitorRequest, sends it through the network manager, parses the expiry with Utils,
 * saves the new session, then authenticates. A mutex keeps calls on one instance from overlapping
 * between reading and saving the session.
 */
package com.telverix.hydra.anonymous.visitor

import android.util.Log
import com.telverix.hydra.anonymous.Utils
import com.telverix.hydra.anonymous.interfaces.IAnalyticsManager
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import com.telverix.hydra.anonymous.visitor.dto.CommunicationChannel
import com.telverix.hydra.anonymous.visitor.dto.VisitorProfile
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import com.telverix.hydra.anonymous.visitor.dto.VisitorSession
import com.telverix.hydra.anonymous.visitor.sealed.SessionResult
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages the visitor session lifecycle:
 *  1. Reuse an active, non-expired session, performing visitor auth if required.
 *  2. On first launch or after expiry → create a visitor, keeping the existing visitorExternalId when renewing.
 *
 * Session state is persisted via the analytics manager.
 */
class VisitorService(
    private val networkManager: INetworkManager,
    private val analyticsManager: IAnalyticsManager
) {
    companion object {
        private const val TAG = "VisitorService"
    }

    /**
     * Kotlin's Mutex is not reentrant, so code inside withLock must never call
     * initializeVisitorSession again, or it would suspend forever.
     */
    private val sessionMutex = Mutex()

    /**
     * Handles the full visitor-init flow and returns a [SessionResult].
     */
    suspend fun initializeVisitorSession(): SessionResult = sessionMutex.withLock {
            // 1. Reuse an active, non-expired session
            val existing = analyticsManager.getVisitorSession()
            // A null session means first launch. An expired one falls through to renewal and keeps
            // its external ID.
            if (existing != null && !existing.isExpired()) {
                Log.d(TAG, "initializeVisitorSession: reusing existing session visitorId=${existing.visitorId}")
                // A valid session may still need visitor auth before business APIs can be called
                if (networkManager.isVisitorAuthRequired()) {
                    Log.d(TAG, "performVisitorAuth: triggered from reuse-session path thread=${Thread.currentThread().name}")
                    networkManager.performVisitorAuth()
                } else {
                    Log.d(TAG, "performVisitorAuth: skipped — token already present (reuse-session path)")
                }
                return@withLock SessionResult.Success(existing)
            }

            // 2. Session expired or first launch → create or renew
            val isRenew = existing != null
            // On renewal the old external ID is sent again. Only first launch generates a new
            // "VIS_"-prefixed UUID.
            val visitorExternalId = existing?.visitorExternalId ?: generateVisitorExternalId()

            Log.d(TAG, "initializeVisitorSession: creating visitor visitorExternalId=$visitorExternalId isRenew=$isRenew")

            val requestBody = buildCreateVisitorRequest(visitorExternalId)
            val response = networkManager.createVisitor(requestBody)

            // A missing data field throws out of this method rather than returning a failure
            // SessionResult, and nothing is saved. withLock still releases the mutex on the way
            // out. Exceptions from createVisitor propagate the same way.
            val data = response.data ?: throw IllegalStateException("Visitor create response missing data field")
            val expiresAt = Utils.parseExpiresAt(data.expiredAt)

            // The session is saved before auth runs. If performVisitorAuth then throws, the next
            // call finds an unexpired session and retries auth on the reuse path.
            analyticsManager.saveVisitorSession(
                visitorId = data.id,
                visitorExternalId = visitorExternalId,
                expiryTime = expiresAt
            )

            Log.d(TAG, "initializeVisitorSession: session saved visitorId=${data.id} visitorExternalId=$visitorExternalId expiredAt=${data.expiredAt}")
        if (!networkManager.isVisitorAuthRequired()) {
            Log.d(TAG, "performVisitorAuth: skipped — token already present (new-session path)")
        } else {
            Log.d(TAG, "performVisitorAuth: triggered from new-session path thread=${Thread.currentThread().name}")
            networkManager.performVisitorAuth()
        }
                // The result is built from local values, not read back from storage.
                SessionResult.Success(
                    VisitorSession(
                        visitorId = data.id,
                        visitorExternalId = visitorExternalId,
                        expiryTime = expiresAt
                    )
                )

    }

    /**
     * Push a profile update to an existing visitor.
     */
    suspend fun updateVisitorProfile(visitorId: String, request: VisitorRequest) {
        Log.d(TAG, "updateVisitorProfile: visitorId=$visitorId")
        // This runs outside sessionMutex, so it can overlap with session initialisation. Network
        // errors propagate to the caller.
        networkManager.updateVisitorProfile(visitorId, request)
        Log.d(TAG, "updateVisitorProfile: success")
    }

    // ─── Private Helpers ───────────────────────────────────────────────────────

    private fun buildCreateVisitorRequest(visitorExternalId: String): VisitorRequest {
        val channels = mutableListOf<CommunicationChannel>()

        // With no FCM token, the profile is still sent, but with an empty channel list.
        analyticsManager.getFcmToken()?.let { token ->
            channels.add(
                CommunicationChannel(
                    type = "android",
                    value = token,
                    attributes = mapOf("gateway" to "fcm")
                )
            )
        }

        return VisitorRequest(
            profiles = listOf(VisitorProfile(commChannels = channels)),
            visitorExternalId = visitorExternalId
        )
    }

    private fun generateVisitorExternalId(): String =
        "VIS_${UUID.randomUUID()}"
}
