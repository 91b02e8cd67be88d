/*
 * Queues a background retry of a merge request via WorkManager. The request's visitor and first
 * profile are flattened into input data for a one-time MergeRetryWorker job. The job runs only
 * with a network connection and backs off exponentially between retries.
 */
package com.telverix.hydra.android.sdk.merge

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.telverix.hydra.anonymous.merge.IMergeRetryScheduler
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import java.util.concurrent.TimeUnit

class MergeRetryScheduler(private val context: Context) : IMergeRetryScheduler {

    companion object {
        private const val TAG = "MergeRetryScheduler"
    }

    override fun schedule(request: MergeRequest) {
        val profile = request.user.profiles.firstOrNull()

        // Work data holds only primitives, so the profile is flattened to strings; any missing
        // field becomes an empty string rather than null, and only the first profile is sent.
        // Email and phone travel as identifiers, and so does the cuid under its own type.
        val cuidIdentifier = profile?.identifiers?.find { it.type != "email" && it.type != "mobile" }
        val workData = workDataOf(
            "visitor_id"      to request.visitor.identifierValue,
            "first_name"      to (profile?.firstName ?: ""),
            "last_name"       to (profile?.lastName ?: ""),
            "email"           to (profile?.identifiers?.find { it.type == "email" }?.value ?: ""),
            "phone"           to (profile?.identifiers?.find { it.type == "mobile" }?.value ?: ""),
            "fcm_token"       to (profile?.commChannels?.find { it.type == "android" }?.value ?: ""),
            "cuid"            to (cuidIdentifier?.value ?: ""),
            "identifier_type" to (cuidIdentifier?.type ?: "")
        )

        val workRequest = OneTimeWorkRequestBuilder<MergeRetryWorker>()
            .setInputData(workData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // With one fixed name and the REPLACE policy, a newer call cancels any pending or running
        // retry, even one for another visitor.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "hydra_merge_retry",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )

        // This logs only that the job was enqueued, not that it ran or succeeded.
        Log.d(TAG, "schedule: merge retry enqueued for visitorId=${request.visitor.identifierValue}")
    }
}
