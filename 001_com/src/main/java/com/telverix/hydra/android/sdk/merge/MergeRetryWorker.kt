/*
 * A WorkManager coroutine worker that retries merging an anonymous visitor into a known user
 * profile. Each run builds a MergeRequest from the worker's input data and adds live device
 * details from the SDK's analytics and event managers when they exist. The request is sent through
 * the SDK's network manager. Missing SDK state and ordinary exceptions ask WorkManager to retry. A
 * NonRetriableException, a missing visitor id or reaching the attempt cap end the work as failed.
 */
package com.telverix.hydra.android.sdk.merge

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.anonymous.NonRetriableException
import com.telverix.hydra.android.sdk.utils.Util
import com.telverix.hydra.anonymous.merge.dto.MergeIdentifier
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import com.telverix.hydra.anonymous.merge.dto.MergeUser
import com.telverix.hydra.anonymous.merge.dto.MergeUserProfile
import com.telverix.hydra.anonymous.merge.dto.MergeVisitor
import com.telverix.hydra.anonymous.visitor.dto.CommunicationChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MergeRetryWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "MergeRetryWorker"
        /**
         * runAttemptCount starts at 0, so at most 30 merge attempts run (counts 0 to 29). A run at
         * count 30 fails before doing anything.
         */
        const val MAX_ATTEMPTS = 30
        const val WORK_NAME = "hydra_merge_retry"
        /**
         * Keys read from inputData below. Each value is read as a String.
         */
        const val KEY_VISITOR_ID = "visitor_id"
        const val KEY_FIRST_NAME = "first_name"
        const val KEY_LAST_NAME = "last_name"
        const val KEY_EMAIL = "email"
        const val KEY_PHONE = "phone"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val KEY_CUID = "cuid"
        const val KEY_IDENTIFIER_TYPE = "identifier_type"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The cap is checked first, so a run past the limit never touches the SDK.
        if (runAttemptCount >= MAX_ATTEMPTS) {
            Log.w(TAG, "doWork: max attempts ($MAX_ATTEMPTS) reached, giving up")
            return@withContext Result.failure()
        }

        val sdk = HydraAPI.getDefaultInstance(applicationContext)
        val networkManager = sdk?.coreState?.networkManager
        // Only the network manager is required. A null event or analytics manager just leaves
        // fields out of the request.
        if (sdk == null || networkManager == null) {
            Log.w(TAG, "doWork: SDK not ready, will retry")
            return@withContext Result.retry()
        }
        val eventManager = sdk.coreState?.eventManager
        val analyticsManager = sdk.coreState?.analyticManager

        // Input data stays the same between attempts, so a missing visitor id can never succeed
        // and fails at once rather than retrying.
        val visitorId = inputData.getString(KEY_VISITOR_ID) ?: return@withContext Result.failure()
        val cuid = inputData.getString(KEY_CUID) ?: ""
        val identifierType = inputData.getString(KEY_IDENTIFIER_TYPE) ?: ""

        val identifiers = mutableListOf<MergeIdentifier>()
        // An identifier is added for the cuid only when both the cuid and its type are non-blank.
        if (cuid.isNotBlank() && identifierType.isNotBlank()) {
            identifiers.add(MergeIdentifier(type = identifierType, value = cuid))
        }

        val communicationProfiles = mutableListOf<CommunicationChannel>()

        // FCM token: use AnalyticManager's live token; fall back to what was stored in inputData
        val liveToken = analyticsManager?.getFcmToken()
        // A stored blank token counts as absent. A blank live token is not null, so it skips the
        // fallback, and the check below then adds no channel.
        val token = liveToken ?: inputData.getString(KEY_FCM_TOKEN)?.ifBlank { null }
        // Defaults to false when there is no analytics manager.
        val isPushOptedIn = analyticsManager?.isPushOptedIn() ?: false
        if (!token.isNullOrBlank()) {
            communicationProfiles.add(
                CommunicationChannel(
                    "android",
                    token,
                    false,
                    false,
                    mapOf(
                        "gateway" to "fcm",
                        "cuid" to cuid,
                        "luid" to cuid,
                        "lastSeen" to Util.getCurrentTimeStamp(),
                        "deleted" to false,
                        "pushReachable" to isPushOptedIn,
                        "advertisingId" to (analyticsManager?.getAdvertisingId() ?: ""),
                        "deviceId" to (analyticsManager?.getDeviceId() ?: ""),
                        "brand" to (analyticsManager?.getDeviceBrand() ?: "")
                    )
                )
            )
        }
        // Blank email or phone values count as absent, so no empty identifier is added.
        inputData.getString(KEY_EMAIL)?.ifBlank { null }?.let { email ->
            identifiers.add(MergeIdentifier(type = "email", value = email))
        }
        // A phone number is sent with identifier type "mobile".
        inputData.getString(KEY_PHONE)?.ifBlank { null }?.let { phone ->
            identifiers.add(MergeIdentifier(type = "mobile", value = phone))
        }

        // The context is null if either manager is missing. The safe call skips its argument, so a
        // session id is only created when both managers exist.
        val visitorSystemData = analyticsManager
            ?.let { manager -> eventManager?.getVisitorSystemData(manager.getOrCreateEventSessionId()) }

        val request = MergeRequest(
            visitor = MergeVisitor(visitorId, "id"),
            user = MergeUser(
                listOf(
                    MergeUserProfile(
                        firstName = inputData.getString(KEY_FIRST_NAME),
                        lastName = inputData.getString(KEY_LAST_NAME),
                        identifiers = identifiers,
                        commChannels = communicationProfiles
                    )
                )
            ),
            context = visitorSystemData
        )

        return@withContext try {
            networkManager.mergeVisitorProfile(request)
            // runAttemptCount is zero-based, so +1 gives the human attempt number.
            Log.d(TAG, "doWork: merge succeeded on attempt ${runAttemptCount + 1} visitorId=$visitorId")
            Result.success()
        } catch (e: NonRetriableException) {
            Log.w(TAG, "doWork: non-retriable error (${e.responseCode}), stopping retries - ${e.message}")
            Result.failure()
        } catch (e: Exception) {
            Log.e(TAG, "doWork: attempt ${runAttemptCount + 1} failed - ${e.message}")
            // Each retry raises runAttemptCount until the cap check at the top ends the work.
            Result.retry()
        }
    }
}
