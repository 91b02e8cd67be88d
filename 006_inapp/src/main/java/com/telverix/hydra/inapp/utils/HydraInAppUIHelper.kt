package com.telverix.hydra.inapp.utils

import android.app.Activity
import android.content.Context

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.InAppProvider
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.internal.InAppUIInstanceProvider
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import com.telverix.hydra.inapp.listener.OnMessageClickListener
import com.telverix.hydra.inapp.listener.SelfHandledInAppMessageListener

/**
 * Process-wide singleton with a private constructor. Obtain it only through getInstance().
 */
class HydraInAppUIHelper private constructor(){

    private val tag = "HydraInAppHelper"

    companion object{
        private var instance: HydraInAppUIHelper? = null

        @JvmStatic
        fun getInstance(): HydraInAppUIHelper {
            // The unlocked read skips synchronization once the instance exists. The second check
            // inside the lock stops two racing threads from each creating one.
            return instance
                ?: synchronized(HydraInAppUIHelper::class.java) {
                    instance ?: HydraInAppUIHelper().also { instance = it }
                }
        }
    }

    /**
     * Sets the On Message Click Listener for in-app messages using the default [HydraConfig].
     * Does nothing if no default config is available.
     *
     * @param listener The [OnMessageClickListener] interface implementation to receive click events.
     */
    fun registerOnMessageClickListener(listener: OnMessageClickListener?) {
        // With no default config, the listener is silently dropped and no error is raised.
        val config = HydraAPI.defaultConfig ?: return
        registerOnMessageClickListener(listener, config)
    }

    /**
     * A null listener is passed through as is to the cache for this config.
     */
    private fun registerOnMessageClickListener(listener: OnMessageClickListener?, config: HydraConfig) {
        InAppUIInstanceProvider.getCacheForInstance(config).clickListener = listener
    }


    /**
     * In-app self-handled message callback.
     *
     * Set a listener to receive self-handled in-app message events when
     * they are available for display.
     * Does nothing if no default config is available.
     *
     * @param listener listener instance
     */
    fun registerSelfHandledInAppMessageListener(listener: SelfHandledInAppMessageListener?) {
        // Returns without registering when no default config exists, just like the click-listener
        // overload.
        val config = HydraAPI.defaultConfig ?: return
        registerSelfHandledInAppMessageListener(listener, config)
    }

    /**
     * In-app self-handled message callback.
     *
     * Set a listener to receive self-handled in-app message events when
     * they are available for display.
     *
     * @param listener listener instance
     * @param config HydraConfig instance
     */
    private fun registerSelfHandledInAppMessageListener(listener: SelfHandledInAppMessageListener?, config: HydraConfig) {
        InAppUIInstanceProvider.getCacheForInstance(config).selfHandledListener = listener
    }

    /**
     * Delegates entirely to InAppModuleManager with the given activity.
     */
    fun triggerInAppOnLaunch(currentActivity: Activity) {
        InAppModuleManager.checkAndRegisterActivity(currentActivity)
    }

    fun reportInAppMessageShown(context: Context, message: CampaignPayload) {
        // Every report method catches any Exception and only logs it, so callers never see a
        // reporting failure.
        try {
            // Only this call omits the context argument. The context is used just to obtain the
            // controller.
            InAppProvider.getInAppController(context).reportInAppMessageShown(message)
        } catch (exception : Exception) {
            Logger.e("Error reporting in-app message shown: $exception")
        }
    }

    fun reportInAppMessageIsClicked(context: Context, message: CampaignPayload) {
        try {
            InAppProvider.getInAppController(context).reportInAppMessageIsClicked(context, message)
        } catch (exception : Exception) {
            Logger.e("Error reporting in-app message CTA performed: $exception")
        }
    }

    fun reportInAppMessageDismissed(context: Context, message: CampaignPayload) {
        try {
            InAppProvider.getInAppController(context).reportInAppMessageDismissed(context, message)
        } catch (exception : Exception) {
            Logger.e("Error reporting in-app message dismissed: $exception")
        }
    }

    fun reportInAppMessageRating(context: Context, message: CampaignPayload, rating: Int) {
        try {
            InAppProvider.getInAppController(context).reportInAppMessageRating(context, message, rating)
        } catch (exception : Exception) {
            Logger.e("Error reporting in-app message rating: $exception")
        }
    }

    fun reportInAppMessageFeedback(context: Context, message: CampaignPayload, feedbackOptions: List<Int>) {
        try {
            InAppProvider.getInAppController(context).reportInAppMessageFeedback(context, message, feedbackOptions)
        } catch (exception : Exception) {
            Logger.e("Error reporting in-app message feedback: $exception")
        }
    }
}
