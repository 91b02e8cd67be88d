/*
 * Contract for registering application- and activity-level lifecycle observers from an Application
 * or Context.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Application
import android.content.Context

internal interface BaseLifecycleManager {
    fun registerObservers(application: Application)
    fun registerForApplicationLifecycle(context: Context)
    fun registerActivityLifecycleObserver(application: Application)
}
