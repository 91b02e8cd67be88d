/*
 * Contract that InAppManager forwards app lifecycle, activity, logout, behaviour-event,
 * trigger-sync and payload calls to; the implementation is loaded by class name when present.
 */
package com.telverix.hydra.android.sdk.inapp

import android.app.Activity
import android.content.Context
import android.os.Bundle

internal interface InAppHandler {

    fun initialiseModule(context: Context)

    fun onAppOpen(context: Context)

    fun onAppBackground(context: Context)

    fun onLogout(context: Context, cuid: String)

    fun onStart(currentActivity: Activity)

    fun onStop(currentActivity: Activity)

    fun onResume(currentActivity: Activity)

    /**
     * attributes may be null and is passed through unchanged.
     */
    fun onBehaviourEvent(context: Context, eventName: String, attributes: Map<String, Any>?)

    fun syncTriggerData(context: Context)

    fun passInAppPayload(context: Context, payloadBundle: Bundle)
}
