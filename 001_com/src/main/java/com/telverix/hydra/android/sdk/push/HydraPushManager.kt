/*
 * Singleton that, on first use, looks up optional FCM and push-base implementations by class name
 * and forwards lifecycle calls to whichever were found. Every forward uses a safe call, so a null
 * handler turns its calls into no-ops. initializeModules only initialises FCM, onAppOpen notifies
 * push-base and the logger before requesting a push token, and onLogOut reaches only push-base.
 */
package com.telverix.hydra.android.sdk.push

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.Util

internal object HydraPushManager : BasePushManager {
    @VisibleForTesting
    var pushBaseHandler: PushBaseHandler?

    @VisibleForTesting
    var fcmHandler: FcmHandler?

    init {
        // Both properties need an initial value before loadPushHandler replaces them.
        @Suppress(names = ["ObjectPropertyNaming"])
        pushBaseHandler = null
        fcmHandler = null
        loadPushHandler()
    }

    @VisibleForTesting
    fun loadPushHandler() {
        fcmHandler = loadFcmHandler()
        pushBaseHandler = loadBaseHandler()
    }

    @VisibleForTesting
    fun loadFcmHandler(): FcmHandler? =
        Util.loadClass("com.telverix.hydra.firebase.FCMHandlerImpl") as FcmHandler?

    @VisibleForTesting
    fun loadBaseHandler(): PushBaseHandler? =
        Util.loadClass("com.telverix.hydra.pushbase.PushBaseHandlerImpl") as PushBaseHandler?

    override fun onAppOpen(context: Context) {
        pushBaseHandler?.onAppOpen(context)
        Logger.onAppOpen(context)
        registerFcmForPush(context)
    }

    override fun initializeModules(context: Context) {
        initFCMForPush(context)
    }

    override fun onLogOut(context: Context) {
        pushBaseHandler?.onLogOut(context)
    }

    @VisibleForTesting
    fun registerFcmForPush(context: Context) {
        fcmHandler?.registerForPushToken(context)
    }

    @VisibleForTesting
    fun initFCMForPush(context: Context) {
        fcmHandler?.initialiseFCMModule(context)
    }
}
