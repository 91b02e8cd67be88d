package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Custom init class containing parameters relative to FCM
 *
 * @property isFCMRegistrationEnabled Flag telling whether the SDK automatically handles
 * FCM device token registration to Hydra.
 * @property appHandlesNonHydraNotifications Tells Hydra whether the app itself forwards non Hydra notifications to the SDK
 *
 */
@Parcelize
class FcmConfig(
    var isFCMRegistrationEnabled: Boolean,
    var appHandlesNonHydraNotifications: Boolean = false
) : Parcelable {

    companion object {
        /**
         * The default turns on automatic FCM token registration and leaves
         * appHandlesNonHydraNotifications false.
         */
        fun defaultFcmConfig(): FcmConfig {
            return FcmConfig(
                isFCMRegistrationEnabled = true
            )
        }
    }

    /**
     * The FCM registration flag is labelled isRegistrationEnabled here.
     */
    override fun toString(): String {
        return "(isRegistrationEnabled=$isFCMRegistrationEnabled, appHandlesNonHydraNotifications=$appHandlesNonHydraNotifications)"
    }
}
