/*
 * Contract for the FCM module: initialisation, plus token registration marked for a worker thread.
 */
package com.telverix.hydra.android.sdk.push

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.WorkerThread

@Keep
internal interface FcmHandler {
    @WorkerThread
    fun registerForPushToken(context: Context)

    fun initialiseFCMModule(context: Context)
}
