/*
 * Tracks the foreground activity through a weak reference and whether a campaign is on screen, and
 * attaches a campaign view to a root layout. Lifecycle callbacks keep the activity current;
 * getActivity returns null once it is cleared or collected. Only one campaign shows at a time: the
 * visible flag is set under showInAppLock and stays set until updateInAppVisibility(false) is
 * called.
 */
package com.telverix.hydra.inapp.lifecycle

import android.annotation.SuppressLint
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.InAppProvider
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.view.ViewEngineHelpers

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object InAppModuleManager {
    private val lock = Any()
    private val showInAppLock = Any()
    /**
     * Weak so this object does not keep a stopped activity alive; get() can return null after
     * collection.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var inAppVisible = false
    private var shouldRegisterActivityOnResume = true;

    fun isInAppVisible(): Boolean {
        return inAppVisible
    }

    fun registerActivity(activity: Activity) {
        Logger.v("registerActivity() : " + activity.javaClass.name)
        updateCurrentActivityContext(activity)
    }

    fun unRegisterActivity(activity: Activity) {
        try {
            Logger.v("unRegisterActivity() : " + activity.javaClass.name)
            val name = currentActivity?.get()?.javaClass?.name
            // Compared by class name rather than identity, so stopping any instance of the current
            // activity's class clears it; a null current name never matches.
            if (name == activity.javaClass.name) {
                Logger.v(" unRegisterActivity() : setting null")
                updateCurrentActivityContext(null)
            }
        } catch (e: Exception) {
            Logger.v("unRegisterActivity() : $e")
        }
    }

    private fun updateCurrentActivityContext(activity: Activity?) {
        currentActivity = if (activity == null) null else WeakReference(activity)
    }

    fun getActivity(): Activity? {
        return currentActivity?.get()
    }

    fun updateInAppVisibility(isVisible: Boolean) {
        synchronized(lock) { inAppVisible = isVisible }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun addInAppToViewHierarchy(
        root: FrameLayout,
        view: View,
        payload: CampaignPayload,
    ) {
        synchronized(showInAppLock) {
            if (!inAppVisible) {
                // Set while the lock is held, so a second request waits for this one's dismissal.
                updateInAppVisibility(true)
                // View work is posted to the main thread, so the visibility flag is already true
                // before the view is actually added.
                CoroutineScope(Dispatchers.Main).launch {
                    // Consuming every touch keeps taps from reaching the activity behind the
                    // campaign.
                    view.setOnTouchListener { _, _ -> true }
                    view.isFocusableInTouchMode = true
                    view.requestFocus()
                    view.setOnKeyListener { _, keyCode, event ->
                        return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            ViewEngineHelpers.dismissAction(
                                view.context, view, payload, true
                            )
                            true
                        } else false
                    }
                    root.addView(view)
                    // The controller is told the campaign is shown only after the view is
                    // attached.
                    InAppProvider.getInAppController(view.context)
                        .inAppIsShown(payload)
                }
            } else {
                Logger.v("addInAppToViewHierarchy(): another campaign visible, cannot show campaign $payload")
            }
        }
    }

    fun checkAndRegisterActivity(currentActivity: Activity) {
        // The flag starts true and nothing in this object changes it, so resume always registers
        // here.
        if (!shouldRegisterActivityOnResume) {
            return;
        }
        registerActivity(currentActivity);
    }
}
