/*
 * Routes SDK lifecycle, logout, behaviour-event, trigger-sync and payload calls to an in-app
 * handler that is found by class name when the object is first initialised. Every forwarding
 * method uses a safe call, so if loading fails and handler stays null, each call is a silent
 * no-op. The handler field is the only state and can be reassigned in tests, which redirects all
 * later calls.
 */
package com.telverix.hydra.android.sdk.inapp

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.Util

internal object InAppManager {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var handler: InAppHandler?

    init {
        // Set first so handler is null, not unset, when the load below fails.
        handler = null
        loadInAppHandler()
    }

    // The in-app module is optional and is looked up by class name at runtime.
    fun loadInAppHandler() {
        try {
            val handlerInstance = Util.loadClass("com.telverix.hydra.inapp.lifecycle.InAppLifecycleHandler")
            // A loaded class that is not an InAppHandler throws here and reaches the same catch,
            // leaving handler at its previous value.
            handler = handlerInstance as InAppHandler?
        } catch (e: Exception) {
            Logger.e("loadInAppHandler() : InApp Module not present ")
        }
    }

    internal fun onStart(activity: Activity) {
        handler?.onStart(activity)
    }

    internal fun onStop(activity: Activity) {
        handler?.onStop(activity)
    }

    internal fun onLogout(context: Context, cuid: String) {
        handler?.onLogout(context, cuid)
    }

    internal fun onAppOpen(context: Context) {
        handler?.onAppOpen(context)
    }

    internal fun onAppBackground(context: Context) {
        handler?.onAppBackground(context)
    }

    internal fun initialiseModule(context: Context) {
        handler?.initialiseModule(context)
    }

    internal fun onResume(activity: Activity) {
        handler?.onResume(activity)
    }

    fun passInAppPayload(context: Context, payload: Bundle) {
        handler?.passInAppPayload(context, payload)
    }

    fun onBehaviourEventOccurrence(context: Context, eventName: String, attributes: Map<String, Any>?) {
        handler?.onBehaviourEvent(context, eventName, attributes)
    }

    fun syncTriggerData(context: Context) {
        handler?.syncTriggerData(context)
    }
}
