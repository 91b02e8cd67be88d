/*
 * Runs a WorkManager job that reads a DLR event type and a JSON string of attributes from its
 * input data. It rebuilds the attributes as a map and passes both to the default HydraAPI
 * instance's pushDLREvent. doWork runs on Dispatchers.IO and turns each outcome into a WorkManager
 * result: missing input fails for good, a missing SDK instance or any thrown exception asks for a
 * retry, and a completed hand-off succeeds.
 */
package com.telverix.hydra.pushbase.dlr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Worker for handling Delivery Receipt (DLR) events for push notifications.
 * 
 * This worker processes DLR events asynchronously using WorkManager.
 */
class DLRWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            val eventType = inputData.getString("dlr_event_type")
            val attributesString = inputData.getString("attributes")
            
            Logger.d("DLR Worker: Processing DLR for event: $eventType")
            
            // Blank or missing input cannot succeed on a later run, so the job fails instead of
            // retrying; whoever enqueues the work must set both keys.
            if (eventType.isNullOrBlank() || attributesString.isNullOrBlank()) {
                Logger.e("DLR Worker: Invalid input data")
                return@withContext Result.failure()
            }
            
            // Get SDK instance for this context
            val hydraInstance = HydraAPI.getDefaultInstance(applicationContext)
            if (hydraInstance == null) {
                Logger.e("DLR Worker: SDK instance not available, will retry")
                return@withContext Result.retry()
            }
            
            // Convert attributes string back to Map
            val attributes = try {
                // Each top-level key maps to its parsed value, so nested objects stay as
                // JSONObject or JSONArray; for example {"id":"a1","n":2} becomes a map of "id" to
                // "a1" and "n" to 2.
                JSONObject(attributesString).let { json ->
                    json.keys().asSequence().associateWith { key ->
                        json.get(key) as Any
                    }
                }
            } catch (e: Exception) {
                Logger.e("DLR Worker: Failed to parse attributes: ${e.message}")
                // Unparseable attributes do not stop the event: it is still sent, with an empty
                // map.
                emptyMap<String, Any>()
            }
            
            Logger.d("DLR Worker: Delegating to HydraAPI.pushDLREvent for event: $eventType")
            
            // Use the centralized SDK method to process DLR event
            hydraInstance.pushDLREvent(eventType, attributes)
            
            Result.success()
            
        } catch (e: Exception) {
            Logger.e("DLR Worker: Exception occurred: ${e.message}")
            // Any exception, including one thrown by pushDLREvent, leads to a retry rather than a
            // failure.
            Result.retry()
        }
    }
}
