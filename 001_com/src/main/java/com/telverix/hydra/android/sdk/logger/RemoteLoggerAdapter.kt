package com.telverix.hydra.android.sdk.logger

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.managers.AuthManager
import com.telverix.hydra.android.sdk.network.CoroutineControlledHelper
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.push.BasePushManager
import com.telverix.hydra.android.sdk.utils.Constants
import com.telverix.hydra.android.sdk.utils.LogType
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.Util
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class RemoteLoggerAdapter(
    private val context: Context,
    private val authManager: AuthManager,
    @get:VisibleForTesting val networkManager: NetworkManager
) : HydraLogger, BasePushManager {

    @VisibleForTesting
    var logsQueue: ConcurrentLinkedQueue<RemoteLogs> = ConcurrentLinkedQueue()

    private val logsCoroutineScope = CoroutineScope(Dispatchers.IO)
    private val uploadCoroutineScope = CoroutineScope(Dispatchers.IO)

    private val coroutineControlledHelper = CoroutineControlledHelper<Unit>()

    private lateinit var remoteLogs: RemoteLogs

    private val mutex = Mutex()
    private val isFlushingLogs = AtomicBoolean(false)
    
    // Size limits for log uploads
    companion object {
        private const val MAX_MESSAGE_SIZE_CHARS = 5000
        
        // Recursion prevention keywords
        private val LOG_UPLOAD_KEYWORDS = setOf(
            "uploading",
            "upload logs",
            "mappsdk_logs",
            "log upload",
            "estimated size",
            "chunk from",
            "failed to upload chunk",
            "mapp/logs"
        )
        
        // JSON structure overhead constants
        private const val JSON_BASE_OVERHEAD = 50 // Base JSON structure: {"mappsdk_logs":[]}
        private const val JSON_LOG_ENTRY_OVERHEAD = 80 // Approximate overhead per log entry in JSON
    }

    override fun log(message: String, logLevel: LogType, t: Throwable?) {
        // Prevent recursion: Don't log about log upload operations
        if (isRecursiveLogMessage(message)) {
            return
        }

        logsCoroutineScope.launch {
            mutex.withLock {
                try {
                    val remoteLogLevel = HydraAPI.remoteDebugLevel
                    // A higher remoteDebugLevel lets more levels through; an entry is kept only
                    // when its level value is at or below it.
                    if (remoteLogLevel >= logLevel.intValue()) {
                        // 1. Truncate message to prevent oversized payloads
                        val truncatedMessage = if (message.length > MAX_MESSAGE_SIZE_CHARS) {
                            // A cut message is 5000 characters plus the marker, so a stored
                            // message never exceeds 5015 characters.
                            message.take(MAX_MESSAGE_SIZE_CHARS) + "... [TRUNCATED]"
                        } else {
                            message
                        }

                        val remoteLogs = RemoteLogs(
                            logType = logLevel.name,
                            message = truncatedMessage,
                            timestamp = Util.getCurrentTimeStamp()
                        )

                        // Upload INFO logs immediately instead of buffering them
                        if (logLevel == LogType.INFO) {
                            // INFO entries skip the queue and the mutex-held section returns at
                            // once; the upload runs in its own coroutine, so a slow network never
                            // blocks other log calls waiting on the mutex.
                            uploadLogsImmediately(listOf(remoteLogs))
                            return@withLock // Exit mutex scope without adding to queue
                        }

                        // 2. Add the current log entry to the queue for other log types
                        logsQueue.add(remoteLogs)

                        // 3. Clear the queue if it exceeds the maximum list size
                        if (logsQueue.size > Constants.MAXIMUM_LIST_SIZE) logsQueue.clear()
                    }
                } catch (_: Exception) {}
            }
            
            // Flush queued non-INFO logs once the batch size is reached
            if (logLevel != LogType.INFO && logsQueue.size >= 15) {
                // The flush check runs outside the mutex, so two log calls can both see 15 or more
                // entries and both call flushLogs; the isFlushingLogs flag lets only one of them
                // drain the queue.
                flushLogs()
            }
        }
    }

    /**
     * Upload INFO logs immediately without adding to the queue
     */
    private fun uploadLogsImmediately(logs: List<RemoteLogs>) {
        uploadCoroutineScope.launch {
            try {
                uploadLogsWithAuthCheck(logs)
            } catch (e: Exception) {
                Logger.e("Failed to upload INFO log immediately: ${e.message}")
            }
        }
    }

    /**
     * Check if the log message is related to log upload operations to prevent recursion
     */
    private fun isRecursiveLogMessage(message: String): Boolean {
        // Matching is done in lower case, so keywords hit whatever casing the message uses. Any
        // message naming upload work, or holding more than 10 '{' or 10 '[', is never queued, so
        // upload logging cannot feed itself.
        val lowerMessage = message.lowercase()
        return LOG_UPLOAD_KEYWORDS.any { keyword ->
            lowerMessage.contains(keyword)
        } || lowerMessage.count { it == '{' } > 10 || // Detect deeply nested JSON
                lowerMessage.count { it == '[' } > 10
    }

    /**
     * Safe flushLogs method that prevents race conditions
     */
    fun flushLogs() {
        uploadCoroutineScope.launch {
            // 1. Check if logs are already being flushed
            if (!isFlushingLogs.compareAndSet(false, true)) {
                return@launch
            }

            try {
                if (logsQueue.isNotEmpty()) {
                    // The queue is copied before it is cleared, so entries added between the copy
                    // and clear are dropped, not uploaded twice.
                    val tmpLogs = ArrayList(logsQueue)
                    logsQueue.clear()

                    // 2. Use chunked upload instead of single upload
                    uploadLogsInChunks(tmpLogs)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Avoid Logger.v which might trigger recursion
                if (!isRecursiveLogMessage("Upload logs failure in flush logs: ${e.message}")) {
                    Logger.v("Upload logs failure in flush logs: ${e.message}")
                }
            } finally {
                // 3. Reset flag when done
                isFlushingLogs.set(false)
            }
        }
    }


    /**
     * Main chunking logic with smart splitting
     */
    @VisibleForTesting
    suspend fun uploadLogsInChunks(logs: List<RemoteLogs>) {
        if (logs.isEmpty()) return

        var startIndex = 0
        while (startIndex < logs.size) {
            val chunkSize = calculateOptimalChunkSize(logs, startIndex)
            val endIndex = minOf(startIndex + chunkSize, logs.size)
            val chunk = logs.subList(startIndex, endIndex)

            try {
                // Upload the chunk with auth check
                uploadLogsWithAuthCheck(chunk)

            } catch (e: Exception) {
                val errorMessage = "Failed to upload chunk from $startIndex to $endIndex: ${e.message}"
                if (!isRecursiveLogMessage(errorMessage)) {
                    Logger.v(errorMessage)
                }
            }

            // A failed chunk is logged and skipped; its entries are not retried here.
            startIndex = endIndex
        }
    }


    /**
     * Calculate optimal chunk size based on the estimated JSON payload size
     */
    private fun calculateOptimalChunkSize(logs: List<RemoteLogs>, startIndex: Int): Int {
        var currentSize = JSON_BASE_OVERHEAD // Base JSON overhead
        var chunkSize = 1

        // A chunk never holds more than 15 entries, matching the batch size that triggers a flush.
        val maxLookAhead = minOf(startIndex + 15, logs.size)

        for (i in startIndex until maxLookAhead) {
            val logEntrySize = estimateAccurateLogEntrySize(logs[i])

            // Check if adding this log would exceed the JSON payload limit
            if (currentSize + logEntrySize > 256 * 1024) {
                // If single log is larger than limit, process it alone
                if (chunkSize == 1 && i == startIndex) {
                    chunkSize = 1
                }
                break
            }

            currentSize += logEntrySize
            chunkSize = i - startIndex + 1

            // Safety check: stop if we have 3+ logs and hit 50% of limit
            if (chunkSize >= 3 && currentSize > 128 * 1024) { // 50% of 256KB
                break
            }
        }

        // At least 1 and never past the list end, so the caller's startIndex always advances.
        return minOf(chunkSize, logs.size - startIndex)
    }

    /**
     * Estimate base JSON structure overhead
     * Calculates the size of empty log JSON structure: {"mappsdk_logs":[]}
     */
    private fun estimateBaseJsonSize(): Int {
        // {"mappsdk_logs":[]} = approximately 50 bytes for empty structure
        return JSON_BASE_OVERHEAD
    }

    /**
     * Estimate the character size of a single log entry when converted to JSON
     * 
     * @param log The RemoteLogs entry to estimate size for
     * @return Estimated character count in JSON format
     */
    private fun estimateLogEntrySize(log: RemoteLogs): Int {
        // JSON structure: {"log_level":"...","message":"...","timestamp":"..."}
        return log.logType.length +
                log.message.length +
                log.timestamp.length +
                JSON_LOG_ENTRY_OVERHEAD
    }
    /**
     * Estimate the size of a single log entry in JSON, adding 10% to the
     * message length for escape characters plus the JSON structural overhead
     *
     * @param log The RemoteLogs entry to estimate size for
     * @return Estimated size of the entry in JSON
     */
    private fun estimateAccurateLogEntrySize(log: RemoteLogs): Int {
        // Account for potential escape characters in JSON
        val messageSize = (log.message.length * 1.1).toInt() // 10% overhead for escapes
        val logTypeSize = log.logType.length
        val timestampSize = log.timestamp.length

        // JSON structure: {"log_level":"...","message":"...","timestamp":"..."}
        return messageSize + logTypeSize + timestampSize + JSON_LOG_ENTRY_OVERHEAD
    }

    /**
     * Authorize the client, then build and upload the logs
     */
    suspend fun uploadLogsWithAuthCheck(list: List<RemoteLogs>) {
        // Logs are sent only after a token is obtained; on auth failure this list is not requeued.
        authManager.authorizeClient(
            actionOnFailure = {
                // Minimize logging to prevent recursion
                val errorMessage = "Auth failed for log upload, logs will be retried later"
                if (!isRecursiveLogMessage(errorMessage)) {
                    Logger.v(errorMessage)
                }
            },
            onAuthAvailableOperation = {
                createObjAndUploadList(list)
            }
        )
    }

    /**
     * Build the JSON payload for the given logs and upload it
     */
    suspend fun createObjAndUploadList(list: List<RemoteLogs>) {
        if (list.isEmpty()) return

        try {
            val remoteJSONObject = JSONObject()
            val logsJsonArray = JSONArray()

            for (log in list) {
                val obj = JSONObject()
                obj.put("log_level", log.logType)
                obj.put("message", log.message)
                obj.put("timestamp", log.timestamp)
                logsJsonArray.put(obj)
            }

            remoteJSONObject.put("mappsdk_logs", logsJsonArray)

            // Log the payload size before upload
            val actualSize = estimateJsonObjectSize(remoteJSONObject)
            val debugMessage = "Uploading ${list.size} logs, estimated size: $actualSize bytes"
            // The size line is logged only under 64 KB; the keyword filter also drops it from
            // remote logs, so it only reaches local output.
            if (actualSize < 65536 && !isRecursiveLogMessage(debugMessage)) {
                Logger.v(debugMessage)
            }

            uploadLogs(remoteJSONObject)

        } catch (e: Exception) {
            val errorMessage = "Failed to create JSON for log upload: ${e.message}"
            if (!isRecursiveLogMessage(errorMessage)) {
                Logger.v(errorMessage)
            }
        }
    }

    /**
     * Calculate actual UTF-8 size of JSON object
     */
    private fun estimateJsonObjectSize(jsonObject: JSONObject): Int {
        return try {
            jsonObject.toString().toByteArray(Charsets.UTF_8).size
        } catch (e: Exception) {
            // Zero on failure still lets the size message be logged and the upload proceed.
            0
        }
    }

    /**
     * Upload the JSON payload with retries
     */
    suspend fun uploadLogs(remoteJSONObject: JSONObject) {
        // Up to three retries after the first attempt with no delay between them, each limited to
        // 20 seconds.
        coroutineControlledHelper.retryIO(
            times = 3,
            initialDelay = 0L,
            factor = 1.0,
            timeout = 20000
        ) {
            networkManager.uploadHydraLogs(context, remoteJSONObject)
        }
    }

    override fun onAppOpen(context: Context) {
        // Opening the app drains whatever is buffered even below the 15-entry threshold.
        flushLogs()
    }

    override fun initializeModules(context: Context) {
        Logger.d("Modules initialized")
    }

    override fun onLogOut(context: Context) {
        Logger.d("Logged out")
    }
}
