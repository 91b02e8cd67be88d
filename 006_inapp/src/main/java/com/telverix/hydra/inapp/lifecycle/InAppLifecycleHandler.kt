/*
 * Routes InAppHandler lifecycle callbacks into the in-app module: app-level events go to the
 * controller obtained from InAppProvider, and activity events go to InAppModuleManager. App open
 * and behaviour events run the controller on a fresh IO coroutine, while background, logout and
 * payload calls run on the caller's thread. onStart and onResume record the current activity and
 * onStop clears it, so the manager knows where a campaign view can be attached.
 */
package com.telverix.hydra.inapp.lifecycle

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.telverix.hydra.android.sdk.inapp.InAppHandler
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.InAppProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InAppLifecycleHandler : InAppHandler {

    override fun initialiseModule(context: Context) {
        Logger.v("InApp Module initialiseModule() called");
    }


    override fun onAppOpen(context: Context) {
        Logger.v("InApp Module onAppOpen() called");
        // Launched on a new IO scope and not awaited, so onAppOpen returns before the controller's
        // work finishes.
        CoroutineScope(Dispatchers.IO).launch {
            InAppProvider.getInAppController(context)
                .onAppOpen(context)
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.v("InApp Module onAppBackground() called");
        InAppProvider.getInAppController(context).onAppBackground()
    }

    override fun onLogout(context: Context, cuid: String) {
        Logger.v("InApp Module onLogout() called");
        InAppProvider.getInAppController(context).onLogOut(cuid)
    }

    override fun onStart(currentActivity: Activity) {
        Logger.v("InApp Module onStart() called for activity : $currentActivity")
        InAppModuleManager.registerActivity(currentActivity);
    }

    override fun onStop(currentActivity: Activity) {
        Logger.v("InApp Module onStop() called for activity : $currentActivity")
        InAppModuleManager.unRegisterActivity(currentActivity)
    }

    override fun onResume(currentActivity: Activity) {
        Logger.v("InApp Module onResume() called for activity : $currentActivity")
        // Resume goes through the manager's flag check, which registers the activity just as
        // onStart does when the flag allows.
        InAppModuleManager.checkAndRegisterActivity(currentActivity)
    }

    override fun onBehaviourEvent(context: Context, eventName: String, attributes: Map<String, Any>?) {
        Logger.v("InApp Module onBehaviourEvent() called for event: $eventName")
        // The trigger check runs asynchronously on IO, like app open; the attributes map, possibly
        // null, is passed through unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            InAppProvider.getInAppController(context)
                .showInAppOnTrigger(context, eventName, attributes);
        }
    }

    override fun syncTriggerData(context: Context) {
        Logger.v("InApp Module syncTriggerData() called");
    }

    override fun passInAppPayload(context: Context, payloadBundle: Bundle) {
        Logger.v("InApp Module passInAppPayload() recieved bundle : $payloadBundle");
        InAppProvider.getInAppController(context)
            .handleInAppPayload(context, payloadBundle)
    }

}
