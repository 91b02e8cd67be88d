/*
 * Keeps a process-wide flag that marks the FCM module as set up. On the first initFCMModule call
 * it registers itself with LifecycleManager as a background listener. After that, it forwards each
 * app-background event to TokenRegistrationHandler.
 */
package com.telverix.hydra.firebase

import android.content.Context
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.push.listener.AppBackgroundListener
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.handler.TokenRegistrationHandler

object FcmModuleManager: AppBackgroundListener {

    private val lock = Any()
    /**
     * This flag is set once and never cleared here, so later initFCMModule calls return before
     * taking the lock.
     */
    private var hasInitialised = false

    internal fun isInitialised(): Boolean {
        return hasInitialised
    }

    fun initFCMModule(){
        if (isInitialised()) {
            return
        }
        synchronized(lock) {
            hasInitialised = true
            LifecycleManager.addBackgroundListener(this)
            Logger.v("initialiseModule() : Initialising FCM module")
        }
    }

    override fun isAppInBackground(context: Context) {
        TokenRegistrationHandler.onAppBackground(context)
    }

}
