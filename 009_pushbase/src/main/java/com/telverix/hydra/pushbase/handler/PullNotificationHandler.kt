/*
 * Fetches pending notifications from the server for legacy-registered users and hands each
 * push-type entry to PushHelper. syncPullData first checks the user state. It then launches on a
 * background scope, authorizes the client and, in the authorization callback, calls
 * getPullNotifications with the SDK's network manager. getPullNotifications sends the stored push
 * token and last sync time inside a retryIO block. Its success callback stores the server's new
 * last_sync_time in SharedPrefsHelper before dispatching the returned entries, so the next request
 * picks up from the previous response.
 */
package com.telverix.hydra.pushbase.handler

import android.annotation.SuppressLint
import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.network.CoroutineControlledHelper
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.pushbase.PushHelper
import com.telverix.hydra.pushbase.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("RestrictedApi")
object PullNotificationHandler {

    /**
     * One scope is shared by every sync launch, and nothing here cancels it, so each launched
     * authorization runs apart from the caller.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val coroutineControlledHelper = CoroutineControlledHelper<Unit>()
    fun syncPullData(context: Context) {
        // Pull sync only applies to legacy-registered users
        val coreState = HydraAPI.getDefaultInstance(context)?.coreState ?: return
        val currentUserState = coreState.userStateManager?.getCurrentState()
        // When userStateManager is missing, the state is null, which also fails this check, so the
        // sync is skipped.
        if (currentUserState != UserState.LEGACY_REGISTERED) {
            Logger.d("PullNotificationHandler: skipping pull sync for state=${currentUserState} (legacy only)")
            return
        }

        coreState.authManager?.let { authManager ->
            scope.launch {
                authManager.authorizeClient(null) {
                    // The instance is looked up again inside the callback rather than reused from
                    // above; if it or its network manager is null by then, nothing is fetched.
                    HydraAPI.getDefaultInstance(context)?.coreState?.networkManager?.let {
                        getPullNotifications(context, it)
                    }
                }
            }
        }
    }

    suspend fun getPullNotifications(context: Context, networkManager: NetworkManager) {
        // The request block runs through the shared helper with times = 3, maxDelay 30000 and
        // timeout 20000; the prefs are read inside the block, so the body uses whatever values are
        // stored when it runs.
        coroutineControlledHelper.retryIO(
            times = 3,
            maxDelay = 30000L,
            timeout = 20000
        ) {

            // Get the latest sync time
            val requestBody = JSONObject()
            val push_token = SharedPrefsHelper.read("PUSH_TOKEN", "")
            var lastSyncTime = SharedPrefsHelper.read("last_sync_time", 0L)

            // Set the receiver and last sync time
            requestBody.put("receiver", push_token)
            requestBody.put("channels", JSONArray(listOf("MPUSH")))
            // Sends 0 when no sync time has been stored yet, since 0 is the default used in the
            // read above.
            requestBody.put("lastSyncTime", if (lastSyncTime != 0L) lastSyncTime else 0L)

            Logger.i("Pull based notification request: $requestBody")

            networkManager.pullNotificationsData(
                requestBody.toString(),
                object : ResponseCallback {
                    override fun notifySuccess(response: String) {
                        if (response.isEmpty()) {
                            Logger.e("Empty response received")
                            return
                        }
                        val responseJson = JSONObject(response)
                        Logger.d("Pull based notification response: $responseJson")
                        // For the next sync time
                        lastSyncTime = responseJson.getLong("last_sync_time")
                        SharedPrefsHelper.write(
                            "last_sync_time", lastSyncTime
                        )
                        val jsonArray = responseJson.getJSONArray("data")

                        val notifications =
                            List(jsonArray.length()) { i -> jsonArray.getString(i) }

                        if (notifications.isNotEmpty()) {
                            notifications.forEach { notificationString ->
                                val notificationObject = Util.jsonStringToMap(notificationString)
                                // Extract type
                                val type = notificationObject["type"]
                                // Only push notifications are handled
                                if (type == "PUSH") {
                                    // Process the notification
                                    PushHelper.handlePushPayload(
                                        context, notificationObject, true
                                    )
                                }
                            }
                        }
                    }

                    override fun notifyError(errorCode: Int?, errorMessage: String?) {
                        // Errors are only logged and last_sync_time is left unchanged, so the next
                        // sync sends the old time again.
                        Logger.e("Error while pulling notifications: $errorCode, $errorMessage")
                    }
                })
        }
    }

}
