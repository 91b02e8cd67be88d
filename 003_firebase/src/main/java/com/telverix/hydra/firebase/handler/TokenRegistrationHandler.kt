/*
 * Fetches the FCM token, hands it to token listeners and to every initialized Hydra instance, and
 * retries failed fetches. registerForPush's completion calls processTokenRegistrationResult, which
 * either calls processPushToken or schedules a retry that runs registerForPush again after ten
 * seconds. The shared scheduler is created on first retry, recreated after shutdown, and stopped
 * by onAppBackground, so retries run only while the app is in the foreground.
 */
package com.telverix.hydra.firebase.handler

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.AppState
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.FcmInstanceProvider
import com.telverix.hydra.firebase.FirebaseTokenHelper
import com.telverix.hydra.firebase.listener.FcmListener
import com.telverix.hydra.pushbase.model.PushService
import com.telverix.hydra.pushbase.utils.Util
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object TokenRegistrationHandler {
    /**
     * Retry delay in milliseconds; each failed attempt waits this long before registerForPush runs
     * again.
     */
    private const val RETRY_TIMEOUT = 10000L

    /**
     * Single-thread retry executor, null until the first retry.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var scheduler: ScheduledExecutorService? = null

    internal fun registerForPush(context: Context) {
        try {
            val firebaseTokenTask = FirebaseTokenHelper.getToken()
            Logger.v("registerForPush() : Will try to register for push")

            // When registration is disabled, no completion listener is attached, so no retry is
            // scheduled.
            if (!RegistrationHandler.shouldRegisterForPush()) return

            firebaseTokenTask.addOnCompleteListener { task ->
                try {
                    if (!task.isSuccessful) {
                        Logger.d("Error : occurred while registering for push")
                        Logger.v(
                            "Error : " +
                                task.exception.toString() +
                                " registerForPush  : Task<InstanceIdResult> failed. "
                        )
                    }
                    // Reading task.result on a failed task throws, and the catch below then
                    // schedules the retry.
                    processTokenRegistrationResult(
                        task.isSuccessful,
                        task.result,
                        context
                    )
                } catch (ex: Exception) {
                    Logger.v("Error : " + ex.message + " registerForPush() ")
                    scheduleTokenRegistrationRetry(context)
                }
            }
        } catch (ex: Exception) {
            Logger.v("Error : " + ex.message + " registerForPush() ")
        }
    }

    internal fun processTokenRegistrationResult(
        isTaskSuccessFull: Boolean,
        token: String,
        context: Context
    ) {
        if (!isTaskSuccessFull) {
            scheduleTokenRegistrationRetry(context)
            return
        }

        // A blank token such as "  " is treated like a failed fetch and retried.
        if (token.isEmpty() or token.isBlank()) {
            scheduleTokenRegistrationRetry(context)
            return
        }
        processPushToken(context, token)
    }

    internal fun processPushToken(context: Context, pushToken: String) {
        Logger.v("processPushToken() : Token: $pushToken")

        // Listeners are notified before the per-instance loop, so they get the token even if no
        // instance registers it.
        Util.notifyTokenAvailable(pushToken, PushService.FCM, FcmListener.tokenListeners)
        val instances = HydraAPI.getAllInstances()?.values
        if (instances != null) {
            for (instance in instances) {
                // This reads the default config, not the instance's own, so it gives the same
                // answer for every instance in the loop.
                if (RegistrationHandler.shouldRegisterForPush()) {
                    val provider = FcmInstanceProvider.getControllerForInstance(instance)
                    // The tag separates tokens found by the SDK from TOKEN_REGISTERED_VIA_APP,
                    // used for tokens the app passes in.
                    provider.processPushToken(context, pushToken, "TOKEN_REGISTERED_VIA_HYDRA")
                }
            }
        } else {
            Logger.v("Error: HydraAPI.getAllInstances() returned null")
        }
    }

    internal fun scheduleTokenRegistrationRetry(context: Context) {
        // In the background nothing is scheduled, so the failure is not retried until
        // registerForPush is called again.
        if (!AppState.isAppInForeground) return
        Logger.v("scheduleTokenRegistrationRetry")

        if (scheduler != null) {
            // A shut-down pool rejects new tasks, so a fresh one is made after onAppBackground
            // stopped the old one.
            if (scheduler?.isShutdown == true) scheduler = Executors.newScheduledThreadPool(1)
        } else {
            scheduler = Executors.newScheduledThreadPool(1)
        }
        val runnable = Runnable {
            Logger.v(" Scheduler run() : Will attempt to register for token")
            registerForPush(context)
        }
        scheduler?.schedule(runnable, RETRY_TIMEOUT, TimeUnit.MILLISECONDS)
    }

    fun onAppBackground(context: Context) {
        try {
            Logger.v("onAppBackground")
            // shutdownNow cancels a pending retry, which ends the foreground retry loop.
            if (scheduler != null && scheduler?.isShutdown == false) scheduler?.shutdownNow()
        } catch (ex: Exception) {
            Logger.v("Error : " + ex.message + " onAppBackground")
        }
    }
}
