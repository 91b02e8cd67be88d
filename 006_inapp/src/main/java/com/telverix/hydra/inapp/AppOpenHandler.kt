/*
 * Fetches campaign triggers from the network when the app opens and stores each parsed trigger
 * locally. syncTriggerData starts syncCampaignTriggers on an IO coroutine, the network manager's
 * callback hands the response string to Parser, and each resulting trigger goes to
 * LocalRepository.handleSilentPush on another IO coroutine.
 */
package com.telverix.hydra.inapp

import android.content.Context
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.repository.LocalRepository
import com.telverix.hydra.inapp.repository.Parser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppOpenHandler(
    val context: Context,
    private val baseNetworkManager: NetworkManager?,
    internal val localRepository: LocalRepository
) {

    fun syncTriggerData() {
        try {
            Logger.v("onAppOpen() : AppOpenHandler will try to sync campaign triggers")
            // launch returns at once, so this catch only covers starting the coroutine, not errors
            // raised while syncing.
            CoroutineScope(Dispatchers.IO).launch {
                syncCampaignTriggers()
            }
        } catch (e: Exception) {
            Logger.v("onAppOpen() : $e")
        }
    }

    suspend fun syncCampaignTriggers() {
        try {
            // The request is sent as an empty JSON object.
            val requestJsonObject = JSONObject()
            baseNetworkManager?.fetchCampaignTriggers(context, requestJsonObject, object : ResponseCallback {
                override fun notifySuccess(response: String) {
                    Logger.v("syncCampaignTriggers() : AppOpenHandler These are the triggers $response")
                    val triggerList = Parser().parseJsonResponse(context,response)
                    Logger.v("syncCampaignTriggers() : AppOpenHandler Parsed triggers $triggerList")
                    // Store each received trigger as if it arrived by silent push
                    CoroutineScope(Dispatchers.IO).launch {
                        triggerList.forEach{
                            localRepository.handleSilentPush(context, it)
                        }
                    }
                }

                // Failures are only logged, and nothing is retried here.
                override fun notifyError(errorCode: Int?, errorMessage: String?) {
                    Logger.d("syncCampaignTriggers Failed: \n\t$errorMessage")
                }
            })
        } catch (e: Exception) {
            Logger.v("syncCampaignTriggers() : $e")
        }
    }

}
