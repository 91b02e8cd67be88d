package com.telverix.hydra.pushbase.dlr

import android.content.Context
import com.telverix.hydra.android.sdk.utils.Logger

/**
 * Helper class to initialize DLR WorkManager scheduling
 */
object DLRWorkManagerInitializer {
    
    /**
     * This flag lives only in the process. After a restart, initialize schedules again, and KEEP
     * leaves the existing periodic job as it is.
     */
    private var isInitialized = false
    
    /**
     * Initialize WorkManager scheduling for DLR events
     */
    fun initialize(context: Context) {
        if (isInitialized) {
            Logger.d("DLR WorkManager: Already initialized, skipping")
            return
        }
        
        try {
            // Schedule periodic sync work
            DLRWorkManager.scheduleDLRSyncWork(context)
            
            // scheduleDLRSyncWork catches its own exceptions, so this flag is set even when
            // scheduling failed.
            isInitialized = true
            Logger.d("DLR WorkManager: Successfully initialized")
            
        } catch (e: Exception) {
            Logger.e("DLR WorkManager: Failed to initialize: ${e.message}")
        }
    }
    
    /**
     * Cleanup WorkManager scheduling
     */
    fun cleanup(context: Context) {
        try {
            DLRWorkManager.cancelAllDLRWork(context)
            // The flag is reset so a later initialize schedules the periodic sync again.
            isInitialized = false
            Logger.d("DLR WorkManager: Successfully cleaned up")
        } catch (e: Exception) {
            Logger.e("DLR WorkManager: Failed to cleanup: ${e.message}")
        }
    }
    
    /**
     * Check if WorkManager is initialized
     */
    fun isInitialized(): Boolean = isInitialized
}
