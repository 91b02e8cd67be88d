/*
 * Decides whether FCM push registration is on, using the default Hydra config's flag; a missing
 * config or FCM config yields false.
 */
package com.telverix.hydra.firebase.handler

import com.telverix.hydra.android.sdk.HydraAPI

object RegistrationHandler {

    internal fun shouldRegisterForPush(): Boolean {
        println("Inside RegistrationHandler.shouldRegisterForPush()")
        val defaultHydraConfig = HydraAPI.defaultConfig
        if (defaultHydraConfig != null) {
            val fcmConfig = defaultHydraConfig.fcmConfig
            if (fcmConfig != null) {
                return fcmConfig.isFCMRegistrationEnabled
            }
        }

        return false
    }
}
