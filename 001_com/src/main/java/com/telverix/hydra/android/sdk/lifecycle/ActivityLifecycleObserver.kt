/*
 * Adapts Android's activity lifecycle callbacks to a LifecycleCallbackListener. Started, resumed,
 * paused and stopped are logged and forwarded. Created, save-instance-state and destroyed are only
 * logged. Listener exceptions are not caught here.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.telverix.hydra.android.sdk.utils.Logger

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
class ActivityLifecycleObserver(private var listener: LifecycleCallbackListener) : Application.ActivityLifecycleCallbacks {
    /**
     * Prefix for every verbose log line in this class.
     */
    private val tag = "ActivityLifecycleObserver"

    /**
     * The listener's onActivityCreated is never called from here, so creation is only logged.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.v("$tag onActivityCreated(): ${activity.javaClass.simpleName}")
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.v("$tag onActivityStarted(): ${activity.javaClass.simpleName}")
        this.listener.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.v("$tag onActivityResumed(): ${activity.javaClass.simpleName}")
        // The listener method names differ: resumed maps to onActivityResume, and paused maps to
        // onActivityPause.
        this.listener.onActivityResume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.v("$tag onActivityPaused(): ${activity.javaClass.simpleName}")
        this.listener.onActivityPause(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.v("$tag onActivityStopped(): ${activity.javaClass.simpleName}")
        this.listener.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.v("$tag onActivitySaveInstanceState(): ${activity.javaClass.simpleName}")
    }

    /**
     * The listener's onActivityDestroyed is not invoked either.
     */
    override fun onActivityDestroyed(activity: Activity) {
        Logger.v("$tag onActivityDestroyed(): ${activity.javaClass.simpleName}")
    }
}
