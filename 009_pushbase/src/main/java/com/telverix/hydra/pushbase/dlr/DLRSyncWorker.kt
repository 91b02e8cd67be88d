/*
 * Background job that asks the SDK's event manager to flush its queued events using the
 * failure-retry event type. doWork checks that a default SDK instance and its analytics manager
 * exist, then calls forceFlushAllPendingEvents, which looks the instance up again and schedules
 * the flush. Every path, including missing state and exceptions, returns success to WorkManager,
 * so the backoff policy never triggers a retry and the flush result is only logged.
 */
package com.telverix.hydra.pushbase.dlr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DLRSyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Logger.d("DLR Sync Worker: Starting periodic DLR sync")
            
            val sdkInstance = HydraAPI.getDefaultInstance(applicationContext)
            // A missing instance counts as nothing to do rather than a failure, so the next
            // periodic run simply tries again.
            if (sdkInstance == null) {
                Logger.w("DLR Sync Worker: SDK instance not available")
                return@withContext Result.success()
            }
            
            val analyticsManager = sdkInstance.coreState.analyticManager
            if (analyticsManager == null) {
                Logger.w("DLR Sync Worker: Analytics manager not available")
                return@withContext Result.success()
            }
            
            val syncSuccess = forceFlushAllPendingEvents()
            
            Logger.d("DLR Sync Worker: Periodic sync completed, success: $syncSuccess")
            return@withContext Result.success()
            
        } catch (e: Exception) {
            Logger.e("DLR Sync Worker: Exception occurred: ${e.message}")
            return@withContext Result.success()
        }
    }
    
    /**
     * True only means the flush was requested, not that events were sent, and a null event manager
     * also yields true.
     */
    private suspend fun forceFlushAllPendingEvents(): Boolean {
        return try {
            val sdkInstance = HydraAPI.getDefaultInstance(applicationContext)
            val eventManager = sdkInstance?.coreState?.eventManager
            
            if (eventManager != null) {
                eventManager.scheduleQueueFlush(applicationContext, EventType.EVENT_FAILURE_RETRY)
                true
            } else {
                true
            }
        } catch (e: Exception) {
            Logger.e("DLR Sync Worker: Failed to flush pending events: ${e.message}")
            false
        }
    }
}
