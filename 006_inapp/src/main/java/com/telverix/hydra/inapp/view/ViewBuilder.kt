/*
 * Chooses how an in-app campaign is displayed. When the config turns on self-handling and a
 * listener is registered, the app's listener gets the payload first. Its result, or any timeout or
 * exception, together with the fallback flag, decides whether processing stops or goes on to SDK
 * rendering. SDK rendering picks a view engine from the payload's template type and receives the
 * built view through a callback. It then attaches that view to the current activity's window root
 * on the UI thread.
 */
package com.telverix.hydra.inapp.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.internal.InAppUIInstanceProvider
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import com.telverix.hydra.inapp.repository.model.TemplateType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * This a builder class to construct view necessary to appear inApp notification
 */
class ViewBuilder(private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main) {
    /**
     * Holds the most recently resolved window root; it is written only inside the UI-thread block
     * of addInAppToViewHierarchy.
     */
    private var root: FrameLayout? = null
    /**
     * Reassigned on every SDK render; reading it before the first SDK render throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewEngine: BaseViewEngine

    suspend fun showInAppMessage(context: Context, campaignPayload: CampaignPayload) {
        Logger.v("showInAppMessage() : Will try to create in-app.")
        val config = HydraAPI.defaultConfig
        val inAppConfig = config?.inAppConfig
        // With no config, self-handling defaults to off and fallback to on, so the message goes
        // straight to SDK rendering.
        val isSelfHandledEnabled = inAppConfig?.isSelfHandledInAppMessageEnabled ?: false
        val shouldFallback = inAppConfig?.shouldFallbackToSDKHandlingInAppMessage ?: true

        if (isSelfHandledEnabled) {
            // Stays null when there is no config or the per-instance cache has no listener, which
            // selects the else branch below.
            val listener = config?.let {
                InAppUIInstanceProvider.getCacheForInstance(it).selfHandledListener
            }

            if (listener != null) {
                Logger.v("Attempting self-handled message display for scope: ${campaignPayload.scope}")
                try {
                    // The application gets at most 5 seconds on the main dispatcher to handle the message
                    val handled = withContext(mainDispatcher) {
                        // After 5000 ms this throws TimeoutCancellationException, which is caught
                        // by the first handler below.
                        withTimeout(5000L) {
                            listener.handleInAppMessage(campaignPayload)
                        }
                    }

                    // True ends processing here; false goes on to SDK rendering only when fallback
                    // is allowed.
                    if (handled) {
                        Logger.v("Application successfully handled in-app message: ${campaignPayload.scope}")
                        return
                    } else {
                        Logger.v("Application failed to handle in-app message: ${campaignPayload.scope}")
                        // If fallback is disabled, leave the message in the queue
                        if (!shouldFallback) {
                            Logger.w("Fallback disabled, message remains in queue: ${campaignPayload.scope}")
                            return
                        }
                        // Fallback to SDK handling
                        Logger.v("Falling back to SDK rendering for: ${campaignPayload.scope}")
                    }
                } catch (e: TimeoutCancellationException) {
                    // This handler must stay before the generic Exception handler, because a
                    // TimeoutCancellationException is also an Exception and would otherwise be
                    // caught there.
                    Logger.e("Self-handled message processing timed out: $e")
                    if (!shouldFallback) {
                        Logger.w("Fallback disabled, message remains in queue due to timeout: ${campaignPayload.scope}")
                        return
                    }
                    Logger.v("Falling back to SDK rendering due to timeout: ${campaignPayload.scope}")
                } catch (e: Exception) {
                    Logger.e("Exception in self-handled message processing: $e")
                    if (!shouldFallback) {
                        Logger.w("Fallback disabled, message remains in queue due to exception: ${campaignPayload.scope}")
                        return
                    }
                    Logger.v("Falling back to SDK rendering due to exception: ${campaignPayload.scope}")
                }
            } else {
                // No listener registered
                if (!shouldFallback) {
                    Logger.w("Self-handled mode enabled but no listener registered and fallback disabled, message remains in queue: ${campaignPayload.scope}")
                    return
                }
                Logger.w("Self-handled mode enabled but no listener registered, falling back to SDK rendering")
            }
        }

        // SDK-based rendering (default or fallback)
        showInAppMessageWithSDK(context, campaignPayload)
    }

    private fun showInAppMessageWithSDK(context: Context, campaignPayload: CampaignPayload) {
        Logger.v("showInAppMessageWithSDK() : Creating SDK-rendered in-app.")

        // The stored string must exactly match an enum constant name, or valueOf throws
        // IllegalArgumentException. That exception is not caught in showInAppMessage. For example,
        // "POPUP" selects PopupViewEngine.
        val templateType = TemplateType.valueOf(campaignPayload.templateType)
        // The when is exhaustive over the enum, so adding a TemplateType constant requires a new
        // branch here.
        viewEngine = when (templateType) {
            TemplateType.POPUP -> PopupViewEngine()
            TemplateType.FOOTER -> FooterViewEngine()
            TemplateType.HEADER -> HeaderViewEngine()
            TemplateType.FULLSCREEN -> FullScreenViewEngine()
            TemplateType.RATING -> StarRatingViewEngine()
            TemplateType.FEEDBACK -> FeedBackViewEngine()
            TemplateType.APPRATING -> AppRatingViewEngine()
        }
        // The engine reports a null view when it cannot build one; the campaign is then passed to
        // the unshown-in-app handling instead of being displayed.
        viewEngine.createInAppView(context, campaignPayload) { inAppView ->
            if (inAppView == null) {
                ViewEngineHelpers.handleUnshownInApp(context, campaignPayload)
                Logger.v("View engine could not create a view $campaignPayload")
            } else {
                showInApp(inAppView, campaignPayload)
            }
        }
    }

    /**
     * This function is responsible for calling to show the in-app message on the screen
     */
    internal fun showInApp(view: View, campaignPayload: CampaignPayload) {
        // With no current activity, the built view is dropped after a debug log and is never
        // attached.
        val activity = InAppModuleManager.getActivity()
        activity ?: run {
            Logger.d("showInAppIfPossible() : Cannot show in-app, activity is null")
            return
        }

        Logger.v("showInApp() : Will try to show in-app. Campaign scope: ${campaignPayload.scope}")
        addInAppToViewHierarchy(activity, view, campaignPayload)
    }

    fun addInAppToViewHierarchy(activity: Activity, view: View, payload: CampaignPayload) {
        // View hierarchy changes must run on the UI thread; runOnUiThread runs the block at once
        // if already on that thread, otherwise it posts it.
        activity.runOnUiThread {
            // Any failure while resolving the root or attaching the view, such as a failed cast in
            // getWindowRoot, is only logged at verbose level and the view is not shown.
            try {
                root = getWindowRoot(activity)

                InAppModuleManager.addInAppToViewHierarchy(root!!, view, payload)
            } catch (e: Exception) {
                Logger.v("addInAppToViewHierarchy(): $e")
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun getWindowRoot(activity: Activity): FrameLayout {
        // The rootView of the content view is the window's top-level view; the cast throws
        // ClassCastException if that view is not a FrameLayout.
        val rootElement =
            activity.window.decorView.findViewById<View>(android.R.id.content).rootView as FrameLayout
        return rootElement
    }
}
