/*
 * Turns app-level onStart and onStop from a DefaultLifecycleObserver into onAppForeground and
 * onAppBackground on the listener, always passing the Context given at construction. The other
 * lifecycle events are only logged.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.telverix.hydra.android.sdk.utils.Logger

class ApplicationLifecycleObserver(private val context: Context, private var listener: LifecycleCallbackListener) :
    DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        Logger.v("onCreate()")
    }

    override fun onResume(owner: LifecycleOwner) {
        Logger.v("onResume()")
    }

    override fun onPause(owner: LifecycleOwner) {
        Logger.v("onPause()")
    }

    override fun onStart(owner: LifecycleOwner) {
        // Listener failures are caught and logged at verbose level so they do not escape into
        // lifecycle dispatch.
        try {
            listener.onAppForeground(context)
        } catch (e: Exception) {
            Logger.v("Error onStart() : ${e.message}")
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        try {
            listener.onAppBackground(context)
        } catch (e: Exception) {
            Logger.v("Error onStop() : ${e.message}")
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Logger.v("onDestroy()")
    }
}
