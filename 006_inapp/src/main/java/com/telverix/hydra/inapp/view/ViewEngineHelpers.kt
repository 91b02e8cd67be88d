/*
 * Binds an in-app message view's buttons and container to the campaign's actionButton map, and
 * removes the view when it closes. Most builders check the map and "type", show and style the cta
 * Button, and attach a click listener that ends in dismissAction. dismissAction detaches the view,
 * marks the in-app as hidden, then on the main dispatcher tells the controller the message was
 * dismissed and may send an auto-close or cross-close event. Several builders read the current
 * activity from InAppModuleManager when they run and return early when there is none.
 */
package com.telverix.hydra.inapp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.InAppProvider
import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import com.telverix.hydra.inapp.repository.model.CTA
import com.telverix.hydra.inapp.repository.model.CTATYPE
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object ViewEngineHelpers {

    /**
     * Shows cta only when the map is non-empty, has non-empty "actionText" and "action", and its
     * "type" equals a CTATYPE constant name. For example, "type" set to any other string hides the
     * button. If no activity is current, the button stays visible with its text but gets no
     * listener or styling.
     */
    fun buildActionButton(context: Context, view: View, campaignPayload: CampaignPayload) {
        val actionHandler = ActionHandler()
        val actionButton = campaignPayload.actionButton
        val cta: Button = view.findViewById(R.id.cta)
        if (actionButton.isNullOrEmpty() || actionButton["actionText"].isNullOrEmpty() || actionButton["action"].isNullOrEmpty() ||
            CTATYPE.values().none { it.name == actionButton["type"] }) {
            cta.visibility = View.GONE
            return
        }
        cta.visibility = View.VISIBLE
        cta.text = actionButton["actionText"]

        val activity = InAppModuleManager.getActivity() ?: return

        cta.setOnClickListener {
            // The CTA is built at click time; the guard above has already checked that "type"
            // names a CTATYPE constant.
            val cta = CTA(actionButton["actionText"], CTATYPE.valueOf(actionButton["type"]!!), actionButton["action"])
            actionHandler.onActionPerformed(activity, cta, campaignPayload)
            // Passing true means dismissAction sends the auto-close event only if
            // campaignPayload.handledAction is still false.
            dismissAction(context, view, campaignPayload, true)
        }
        setStyleToInAppWidgets(context, cta, actionButton)
    }

    /**
     * Only "type" is checked, and on failure the button is not set to GONE, so it keeps the
     * visibility from its layout. The click action comes from onClick rather than a CTA.
     */
    fun buildRatingActionButton(context: Context, view: View, campaignPayload: CampaignPayload, onClick: () -> Unit) {
        val actionButton = campaignPayload.actionButton

        if (actionButton.isNullOrEmpty() || CTATYPE.values().none { it.name == actionButton["type"] }) return
        val cta: Button = view.findViewById(R.id.cta)
        cta.visibility = View.VISIBLE
        cta.text = actionButton["actionText"]

        // The activity is not used by the listener; it only stops the listener and styling from
        // being set when no activity is current.
        val activity = InAppModuleManager.getActivity() ?: return

        cta.setOnClickListener {
            onClick()
            dismissAction(context, view, campaignPayload, true)
        }

        setStyleToInAppWidgets(context, cta, actionButton)
    }

    /**
     * Same as buildRatingActionButton but with no activity check, so the listener is attached even
     * when no activity is current.
     */
    fun buildFeedbackActionButton(context: Context, view: View, campaignPayload: CampaignPayload, onClick: () -> Unit) {
        val actionButton = campaignPayload.actionButton

        if (actionButton.isNullOrEmpty() || CTATYPE.values().none { it.name == actionButton["type"] }) return
        val cta: Button = view.findViewById(R.id.cta)
        cta.visibility = View.VISIBLE
        cta.text = actionButton["actionText"]

        cta.setOnClickListener {
            onClick()
            dismissAction(context, view, campaignPayload, true)
        }

        setStyleToInAppWidgets(context, cta, actionButton)
    }

    /**
     * autoDismiss true marks a close caused by an action, false a close by the user, and this
     * choice picks which event is sent.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun dismissAction(context: Context, inAppView: View, campaignPayload: CampaignPayload, autoDismiss: Boolean = false) {
        Logger.v("dismissAction() $campaignPayload")

        // A listener that returns false stops any earlier touch listener from consuming touches on
        // the outgoing view.
        inAppView.setOnTouchListener { _, _ -> false }
        // The view must still be attached; a detached view has a null parent and the cast throws.
        val parent = inAppView.parent as ViewGroup
        parent.removeView(inAppView)
        InAppModuleManager.updateInAppVisibility(false)

        CoroutineScope(Dispatchers.Main).launch {
            InAppProvider.getInAppController(context).inAppIsDismissed(context, campaignPayload, autoDismiss)
            // Auto close with no handled action sends the auto-close event. A user close on a
            // campaign without an action button sends the cross-close event. Any other case only
            // records the dismissal.
            if (autoDismiss && !campaignPayload.handledAction) {
                Logger.v("Send Auto Close event.")
                InAppProvider.getInAppController(context).submitActionBehaviourEvent(context, campaignPayload)
            } else if (!autoDismiss && campaignPayload.actionButton.isNullOrEmpty()) {
                Logger.v("Send Cross Close event.")
                InAppProvider.getInAppController(context).submitCloseActionBehaviourEvent(context, campaignPayload)
            }
        }
    }

    /**
     * For a message that was never attached, this records an auto dismissal and a close event
     * without touching any view.
     */
    fun handleUnshownInApp(context: Context, campaignPayload: CampaignPayload) {
        CoroutineScope(Dispatchers.Main).launch {
            InAppProvider.getInAppController(context).inAppIsDismissed(context, campaignPayload, true)
            InAppProvider.getInAppController(context).submitCloseActionBehaviourEvent(context, campaignPayload)
        }
    }

    /**
     * Makes the whole container perform the primary CTA. The guard checks only "type", so
     * "actionText" or "action" may reach CTA as null.
     */
    fun handlePrimaryCTAClick(context: Context, view: View, campaignPayload: CampaignPayload) {
        val actionHandler = ActionHandler()
        val actionButton = campaignPayload.actionButton
        if (actionButton.isNullOrEmpty() || CTATYPE.values().none { it.name == actionButton["type"] }) return
        val activity = InAppModuleManager.getActivity() ?: return

        val container = view.findViewById<ConstraintLayout>(R.id.container)
        container.isEnabled = true
        container.setOnClickListener {
            val cta = CTA(
                actionButton["actionText"], CTATYPE.valueOf(actionButton["type"]!!),
                actionButton["action"]
            )
            actionHandler.onActionPerformed(activity, cta, campaignPayload)
            dismissAction(context, view, campaignPayload, true)
        }
    }

    /**
     * "textSize" and "textColor" must be present: a missing key throws on !!, non-numeric text
     * throws in toFloat, and an unparseable colour throws in Color.parseColor. Any "textStyle"
     * other than "BOLD" or "ITALIC" falls back to NORMAL.
     */
    fun setStyleToInAppWidgets(context: Context, view: View, styleMap: Map<String, String?>) {
        // Button extends TextView, so the first cast already matches buttons; a view that is not a
        // TextView throws here.
        val customiseView = (view as? TextView) ?: (view as Button)
        customiseView.textSize = styleMap["textSize"]!!.toFloat()
        customiseView.setTextColor(Color.parseColor(styleMap["textColor"]!!))
        val textStyle = when (styleMap["textStyle"]) {
            "BOLD" -> Typeface.BOLD
            "ITALIC" -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        customiseView.setTypeface(null, textStyle)

        // Buttons get a rounded drawable, and other text views get a flat colour.
        if (!styleMap["backgroundColor"].isNullOrBlank()) {
            if (view is Button) {
                customiseView.setRoundedCornersWithBackgroundColor(Color.parseColor(styleMap["backgroundColor"]!!))
            } else {
                customiseView.setBackgroundColor(Color.parseColor(styleMap["backgroundColor"]!!))
            }
        }

        if (!styleMap["textFont"].isNullOrBlank()) {
            // The font is looked up by resource name in the app's own package. getIdentifier
            // returns 0 when nothing matches, so the current typeface stays. A found font replaces
            // the typeface set above, including its bold or italic style.
            val fontId = context.resources.getIdentifier(styleMap["textFont"], "font", context.packageName)
            if (fontId > 0) {
                val typeface: Typeface? = ResourcesCompat.getFont(context, fontId)
                customiseView.typeface = typeface
            }
        }
    }

    /**
     * The radius is in pixels, and the new drawable replaces any existing background.
     */
    fun View.setRoundedCornersWithBackgroundColor(color: Int) {
        val backgroundDrawable = GradientDrawable().apply {
            this.cornerRadius = 30f
            setColor(color)
        }
        this@setRoundedCornersWithBackgroundColor.background = backgroundDrawable
    }

    /**
     * The positive button starts the Play review flow and closes as an action. The negative button
     * closes the message and always sends the close event. Neither button checks "type".
     */
    fun buildAppRatingActionButton(context: Context, view: View, campaignPayload: CampaignPayload) {
        val actionButton = campaignPayload.actionButton

        if (actionButton.isNullOrEmpty().not()) {
            val cta: Button = view.findViewById(R.id.cta)
            cta.visibility = View.VISIBLE
            cta.text = actionButton!!["actionText"]

            cta.setOnClickListener {
                showInAppReviewFlow(context)
                dismissAction(context, view, campaignPayload, true)
            }

            setStyleToInAppWidgets(context, cta, actionButton)
        }

        // negativeActionButton is checked only for emptiness, so it is a non-null map here, unlike
        // actionButton.
        if (campaignPayload.negativeActionButton.isEmpty().not()) {
            val cta: Button = view.findViewById(R.id.negativeCTA)
            cta.visibility = View.VISIBLE
            cta.text = campaignPayload.negativeActionButton["actionText"]

            cta.setOnClickListener {
                Logger.v("dismissAction() $campaignPayload")

                // Repeats the teardown from dismissAction but leaves the touch listener alone and
                // sends submitCloseActionBehaviourEvent whatever handledAction holds.
                val parent = view.parent as ViewGroup
                parent.removeView(view)
                InAppModuleManager.updateInAppVisibility(false)

                CoroutineScope(Dispatchers.Main).launch {
                    InAppProvider.getInAppController(context).apply {
                        inAppIsDismissed(context, campaignPayload, true)
                        submitCloseActionBehaviourEvent(context, campaignPayload)
                    }
                }
            }

            setStyleToInAppWidgets(context, cta, campaignPayload.negativeActionButton)
        }
    }

    /**
     * Both the request and the launch are asynchronous, so the message can already be dismissed
     * before the review dialog appears.
     */
    fun showInAppReviewFlow(context: Context) {
        val manager: ReviewManager = ReviewManagerFactory.create(context)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                Logger.d("showInAppReviewFlow: success inapp review flow $reviewInfo")
                // The activity is read only when the request completes; if none is current by
                // then, the flow is not launched.
                val activity = InAppModuleManager.getActivity() ?: return@addOnCompleteListener
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                // Nothing is done when the flow finishes, whether or not the user left a review.
                flow.addOnCompleteListener { _ -> }
            } else {
                // There was some problem, log the error.
                val reviewErrorCode = task.exception
                Logger.d("showInAppReviewFlow: there was a error while showing inapp review flow $reviewErrorCode")
            }
        }
    }
}
