/*
 * Implements the FcmHandler entry points by passing push-token registration to
 * TokenRegistrationHandler and module setup to FcmModuleManager. Any Throwable from either call is
 * logged and not rethrown, so callers never see a failure.
 */
package com.telverix.hydra.firebase

import android.content.Context
import com.telverix.hydra.android.sdk.push.FcmHandler
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.handler.TokenRegistrationHandler

class FCMHandlerImpl : FcmHandler {
    override fun registerForPushToken(context: Context) {
        try {
            Logger.v("Control came at FCMHandlerImpl")
            TokenRegistrationHandler.registerForPush(context)
        }catch (e : Throwable){
            Logger.v("Error registerForPushToken() : "+e.message)
        }
    }

    override fun initialiseFCMModule(context: Context) {
        try {
            Logger.v("Control came at initialiseModule")
            // Once its flag is set, initFCMModule returns early on repeated calls.
            FcmModuleManager.initFCMModule()
        }catch (e : Throwable){
            Logger.v("Error initialiseModule() : "+e.message)
        }
    }
}
