/*
 * Lifecycle contract for push setup, app open and logout, implemented by HydraPushManager.
 */
package com.telverix.hydra.android.sdk.push

import android.content.Context

internal interface BasePushManager {
    fun initializeModules(context: Context)

    fun onAppOpen(context: Context)

    fun onLogOut(context: Context)
}
