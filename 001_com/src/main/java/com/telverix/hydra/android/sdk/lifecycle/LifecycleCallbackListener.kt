/*
 * Receives lifecycle events. ActivityLifecycleObserver and ApplicationLifecycleObserver never call
 * onActivityCreated or onActivityDestroyed, so implementers should not rely on those from them.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Activity
import android.content.Context

interface LifecycleCallbackListener {

    fun onAppForeground(context: Context)
    fun onAppBackground(context: Context)
    fun onActivityCreated(activity: Activity)
    fun onActivityStarted(activity: Activity)
    fun onActivityResume(activity: Activity)
    fun onActivityPause(activity: Activity)
    fun onActivityStopped(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
}
