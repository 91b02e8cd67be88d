/*
 * Suspending callback, marked for the main thread, that receives a CampaignPayload and returns a
 * Boolean.
 */
package com.telverix.hydra.inapp.listener

import androidx.annotation.MainThread
import com.telverix.hydra.inapp.database.entity.CampaignPayload

interface SelfHandledInAppMessageListener {
    @MainThread
    suspend fun handleInAppMessage(message: CampaignPayload): Boolean
}
