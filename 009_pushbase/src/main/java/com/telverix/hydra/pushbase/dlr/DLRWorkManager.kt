/*
 * Builds and enqueues WorkManager requests for delivery-report events. It makes a one-time
 * DLRWorker request per scope and event name, carrying the event type and attributes as input, and
 * a single periodic DLRSyncWorker request. Both need a network connection, use exponential backoff
 * and use KEEP, so repeat calls leave queued work in place. Attributes travel as a JSON string
 * under KEY_ATTRIBUTES beside the event name under KEY_DLR_EVENT_TYPE, and the worker must read
 * them with these keys. Scheduling errors are caught and logged.
 */
package com.telverix.hydra.pushbase.dlr

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.telverix.hydra.android.sdk.utils.Logger
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Schedules WorkManager jobs that deliver DLR events
 */
class DLRWorkManager {
    companion object {
        private const val WORK_NAME_DLR_SYNC = "hydra_dlr_sync_work"
        private const val WORK_NAME_DLR_IMMEDIATE = "hydra_dlr_immediate_work"
        const val KEY_DLR_EVENT_TYPE = "dlr_event_type"
        const val KEY_ATTRIBUTES = "attributes"
        
        fun scheduleImmediateDLRWork(context: Context, eventName: String, attributes: Map<String, Any?>) {
            try {
                val workData = createWorkData(eventName, attributes)
                // A missing or non-string scope falls back to "unknown", so attributes without a
                // scope and the event NOTIFICATION_SHOWN give the unique name
                // hydra_dlr_immediate_work_unknown_NOTIFICATION_SHOWN, shared by all such events.
                val scope = attributes["scope"] as? String ?: "unknown"
                
                // The first run waits 2 seconds and retries start at 15 seconds, growing
                // exponentially. The scope_ tag only groups requests, because cancellation uses
                // DLR_IMMEDIATE.
                val workRequest = OneTimeWorkRequestBuilder<DLRWorker>()
                    .setInputData(workData)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        15,
                        TimeUnit.SECONDS
                    )
                    .setInitialDelay(2, TimeUnit.SECONDS)
                    .addTag("DLR_IMMEDIATE")
                    .addTag("scope_$scope")
                    .build()

                // With KEEP, a second call for the same scope and event while the first is still
                // pending or running is dropped, along with its new attributes.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "${WORK_NAME_DLR_IMMEDIATE}_${scope}_$eventName",
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )
                
                Logger.d("DLR WorkManager: Scheduled immediate work for scope $scope, event: $eventName")
            } catch (e: Exception) {
                Logger.e("DLR WorkManager: Failed to schedule immediate work: ${e.message}")
            }
        }
        
        fun scheduleDLRSyncWork(context: Context) {
            try {
                // The job runs within the last 5 minutes of each 15-minute window and also waits
                // until the battery is not low. Retries start at 30 seconds.
                val periodicWorkRequest = PeriodicWorkRequestBuilder<DLRSyncWorker>(
                    15, TimeUnit.MINUTES, // Run every 15 minutes
                    5, TimeUnit.MINUTES   // Flex interval of 5 minutes
                )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .setRequiresBatteryNotLow(true)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30,
                        TimeUnit.SECONDS
                    )
                    .addTag("DLR_SYNC")
                    .build()

                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME_DLR_SYNC,
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicWorkRequest
                )
                
                Logger.d("DLR WorkManager: Scheduled periodic sync work")
            } catch (e: Exception) {
                Logger.e("DLR WorkManager: Failed to schedule sync work: ${e.message}")
            }
        }
        
        /**
         * Unlike the scheduling methods, this has no try/catch, so WorkManager errors reach the
         * caller.
         */
        fun cancelAllDLRWork(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag("DLR_IMMEDIATE")
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_DLR_SYNC)
            Logger.d("DLR WorkManager: Cancelled all DLR work")
        }
        
        private fun createWorkData(eventType: String, attributes: Map<String, Any?>): Data {
            // If the attributes are too large for WorkManager's Data size limit, build() throws,
            // and the catch in scheduleImmediateDLRWork logs the error.
            val attributesJson = JSONObject(attributes).toString()
            return Data.Builder()
                .putString(KEY_DLR_EVENT_TYPE, eventType)
                .putString(KEY_ATTRIBUTES, attributesJson)
                .build()
        }
    }
}
