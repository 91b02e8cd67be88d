package com.telverix.hydra.firebase

import android.content.Context
import android.os.Bundle
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.firebase.listener.FcmListener
import com.telverix.hydra.firebase.listener.NonHydraPushListener
import com.telverix.hydra.pushbase.PushHelper
import com.telverix.hydra.pushbase.listener.TokenAvailableListener

/** Exposes APIs for Hydra SDK. */
class HydraFirebaseAPI {

    /**
     * Lazily created singleton; the field is not volatile, so only the synchronized block orders
     * its creation.
     */
    companion object {
        private var instance: HydraFirebaseAPI? = null

        @JvmStatic
        fun getInstance(): HydraFirebaseAPI {
            // The second null check inside the lock keeps two racing threads from both creating an
            // instance.
            if (instance == null) {
                synchronized(HydraFirebaseAPI::class.java) {
                    if (instance == null) {
                        instance = HydraFirebaseAPI()
                    }
                }
            }
            // Never null here: the branch above assigns it whenever it was null.
            return instance as HydraFirebaseAPI
        }
    }

    /**
     * Passes a Firebase token to the SDK for the default Hydra instance. Does nothing when no
     * default instance is available.
     *
     * @param context Application Context
     * @param token   Firebase token
     */
    fun passPushToken(context: Context, token: String) {
        // Resolves the default instance through HydraInstanceManager, which delegates to
        // HydraAPI.getDefaultInstance.
        val hydraApi = HydraInstanceManager.getDefaultInstance(context) ?: return
        passPushToken(context, hydraApi, token)
    }

    /**
     * Passes a Firebase token to the Hydra instance registered for the given account id. Does
     * nothing when no such instance exists.
     *
     * @param context   Application Context
     * @param token     Firebase token
     * @param accountId Account id of an already initialized HydraAPI object.
     */
    fun passPushToken(context: Context, token: String, accountId: String) {
        // A null instance map or an unknown account id leaves the token unregistered without any
        // error.
        val instance = HydraAPI.getAllInstances()?.get(accountId)
        instance?.let {
            passPushToken(context, instance, token)
        }
    }

    /**
     * Hands a push payload received by the app to the SDK for processing.
     *
     * @param context Application Context
     * @param payload Push payload
     */
    @JvmName("passPushPayload")
    fun passPushPayload(context: Context, payload: Bundle) {
        // Exceptions from payload handling are logged and swallowed, so a bad payload never
        // reaches the caller.
        try {
            PushHelper.handlePushPayload(context, payload)
        } catch (ex: Exception) {
            Logger.v("Error : " + ex.message + " passPushPayload()")
        }
    }

    /**
     * Hands a push payload received by the app to the SDK for processing, for payloads formed
     * as Map<String,String>.
     */
    fun passPushPayload(context: Context, payload: Map<String, String>) {
        // Same swallowing rule as the Bundle overload, but failures log at error level and the
        // payload itself is logged first.
        try {
            Logger.d("passPushPayload() called with payload $payload")
            PushHelper.handlePushPayload(context, payload)
        } catch (ex: Exception) {
            Logger.e("Error : " + ex.message + " passPushPayload()")
        }
    }

    /**
     * Tokens passed by the app are tagged "TOKEN_REGISTERED_VIA_APP"; the SDK's own fetch uses
     * "TOKEN_REGISTERED_VIA_HYDRA".
     */
    internal fun passPushToken(context: Context, hydraApi: HydraAPI, token: String) {
        val provider: FcmController = FcmInstanceProvider.getControllerForInstance(hydraApi)
        provider.processPushToken(context, token, "TOKEN_REGISTERED_VIA_APP")
    }

    internal fun getDefaultInstance(context: Context): HydraAPI? {
        return HydraAPI.getDefaultInstance(context)
    }

    /**
     * Listeners live in FcmListener's shared collection, so they are shared by every
     * HydraFirebaseAPI caller.
     */
    fun addNonHydraPushListener(listener: NonHydraPushListener) {
        FcmListener.nonHydraPushListener.add(listener)
    }

    fun removeNonHydraPushListener(listener: NonHydraPushListener) {
        FcmListener.nonHydraPushListener.remove(listener)
    }

    /**
     * Token listeners are notified on every token the SDK processes, before per-instance
     * registration.
     */
    fun addTokenListener(listener: TokenAvailableListener) {
        FcmListener.tokenListeners.add(listener)
    }

    fun removeTokenListener(listener: TokenAvailableListener) {
        FcmListener.tokenListeners.remove(listener)
    }
}
