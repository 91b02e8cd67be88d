package com.telverix.hydra.android.sdk.lifecycle

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ProcessLifecycleOwner

import com.telverix.hydra.android.sdk.HydraFactory
import com.telverix.hydra.android.sdk.analytics.BaseAnalyticsManager
import com.telverix.hydra.android.sdk.inapp.InAppManager
import com.telverix.hydra.android.sdk.push.HydraPushManager
import com.telverix.hydra.android.sdk.push.listener.AppBackgroundListener
import com.telverix.hydra.android.sdk.utils.AppState
import com.telverix.hydra.android.sdk.utils.Logger

import java.util.Collections
import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Lifecycle Manager is responsible for monitoring the state of the application and its Activities,
 * forwarding the foreground, background and Activity events to the in-app, push and analytics modules.
 */
@SuppressLint("VisibleForTests")
object LifecycleManager : BaseLifecycleManager, LifecycleCallbackListener {

    /**
     * A LinkedHashSet ignores duplicate listeners and notifies them in the order they were added.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val listeners = Collections.synchronizedSet<AppBackgroundListener?>(
        LinkedHashSet<AppBackgroundListener?>()
    )

    private val lock = Any()

    @SuppressLint("StaticFieldLeak")
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var lifecycleObserver: ApplicationLifecycleObserver? = null
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var activityObserver: ActivityLifecycleObserver? = null

    /**
     * This is volatile so a change made on any thread is seen by the resume callback on the main
     * thread.
     */
    @Volatile
    var autoScreenViewEnabled: Boolean = false

    /**
     * Registers the observers for monitoring the State of the application.
     *
     */
    override fun registerObservers(application: Application) {
        // Both register methods take this same lock again. That nesting is fine because JVM
        // monitors are reentrant.
        synchronized(lock) {
            val context = application.applicationContext
            registerForApplicationLifecycle(context)
            registerActivityLifecycleObserver(application)
        }
    }

    /**
     * Registers a lifecyle observer with the context to get notified about Foreground and Background useful
     * for the features driven by these events
     *
     * @param context The context to tbe used for the observer reference
     */
    override fun registerForApplicationLifecycle(context: Context) {
        // This is an unlocked fast path. The null check is repeated under the lock so that
        // concurrent callers create and register only one observer.
        if (lifecycleObserver != null) {
            return
        }

        synchronized(lock) {
            if (lifecycleObserver == null) {
                lifecycleObserver = ApplicationLifecycleObserver(context, this)
                val isMainThread =
                    Looper.myLooper() != null && Looper.myLooper() ==
                            Looper.getMainLooper()
                if (isMainThread) {
                    addObserver()
                } else {
                    // Adding an observer to ProcessLifecycleOwner's lifecycle must happen on the
                    // main thread, so calls from other threads are posted to the main looper.
                    Handler(Looper.getMainLooper()).post { addObserver() }
                }
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun addObserver() {
        try {
            // The field is read once. If it is null, registration is skipped.
            val localLifecycleObserver = lifecycleObserver ?: return
            ProcessLifecycleOwner.get().lifecycle
                .addObserver(localLifecycleObserver)
        } catch (e: Exception) {
            Logger.v("Error : addObserver()")
        }
    }

    /**
     * Registers the Activity lifecycle observer.
     *
     * @param application the Application Reference
     */
    override fun registerActivityLifecycleObserver(application: Application) {
        if (activityObserver != null) {
            return
        }

        synchronized(lock) {
            if (activityObserver == null) {
                // This runs at most once, so repeated registerObservers calls never register
                // duplicate Activity callbacks.
                activityObserver = ActivityLifecycleObserver(this)
                application.registerActivityLifecycleCallbacks(activityObserver)
            }
        }
    }

    /**
     * Adds an AppBackgroundListener to the list of background listeners.
     *
     * @param listener The AppBackgroundListener to add.
     */
    fun addBackgroundListener(listener: AppBackgroundListener) {
        listeners.add(listener)
    }

    /**
     * Notifies all registered background listeners about the background state change.
     *
     * @param context The application context.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun notifyListeners(context: Context) {
        // Listeners run on a background dispatcher, not the main thread, and onAppBackground
        // returns before they are called.
        CoroutineScope(Dispatchers.Default).launch {
            // Iterating a Collections.synchronizedSet requires holding the set's own monitor.
            // While this loop runs, addBackgroundListener calls block until every listener has
            // been notified.
            synchronized(listeners) {
                try {
                    for (listener in listeners) {
                        // The per-listener catch lets one failing listener not stop the rest. The
                        // outer catch covers failures from the iteration itself.
                        try {
                            (listener as AppBackgroundListener).isAppInBackground(context)
                        } catch (e: Exception) {
                            Logger.v("Error: " + e.message + " notifyListeners()")
                        }
                    }
                } catch (e: Exception) {
                    Logger.v("Error: " + e.message + " notifyListeners()")
                }
            }
        }
    }

    override fun onAppForeground(context: Context) {
        // The foreground flag is set before the modules are called, so they observe the new state.
        AppState.isAppInForeground = true
        HydraPushManager.onAppOpen(context)
        HydraPushManager.initializeModules(context)
        InAppManager.initialiseModule(context)
        InAppManager.onAppOpen(context)
        HydraFactory.anonymousFlowManager?.onAppForegrounded()
    }

    override fun onAppBackground(context: Context) {
        // The background flag is cleared before the in-app module and listeners are notified.
        AppState.isAppInForeground = false
        InAppManager.onAppBackground(context)
        notifyListeners(context)
        HydraFactory.anonymousFlowManager?.onAppBackgrounded()
    }

    override fun onActivityCreated(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {
        InAppManager.onStart(activity)
    }

    override fun onActivityPause(activity: Activity) {}

    override fun onActivityResume(activity: Activity) {
        InAppManager.onResume(activity)
        // When auto-capture is enabled, every Activity resume pushes a screen_view
        // named after the Activity's simple class name.
        if (autoScreenViewEnabled) {
            try {
                val name = activity.javaClass.simpleName
                // A null manager skips the push. A manager of another type throws
                // ClassCastException, which the catch below logs.
                val harness = HydraFactory.analyticsManager as BaseAnalyticsManager?
                harness?.pushScreenView(screenName = name, screenClass = name)
            } catch (e: Exception) {
                com.telverix.hydra.android.sdk.utils.Logger
                    .e("LifecycleManager", "screen_view auto-capture failed: ${e.message}")
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        InAppManager.onStop(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {}
}
