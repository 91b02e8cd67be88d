/*
 * Builds a feedback in-app message from a campaign payload and hands the finished view to the
 * caller's callback. The layout is filled with background colours, an optional title, the message
 * text and an optional cached image. A close button dismisses the message. Depending on the
 * feedback type, the options become radio buttons or checkboxes. Their click listeners record the
 * chosen option positions in the checkedButtonIndex field, which the action button's click handler
 * reads when it is pressed.
 */
package com.telverix.hydra.inapp.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import com.telverix.hydra.inapp.repository.model.CTA
import com.telverix.hydra.inapp.repository.model.CTATYPE
import com.telverix.hydra.inapp.repository.model.SelectionType
import com.telverix.hydra.inapp.repository.model.ViewType
import com.telverix.hydra.inapp.utils.ImageHelper

internal class FeedBackViewEngine : BaseViewEngine {
    /**
     * Zero-based positions of the selected options, in the iteration order of the options map's
     * keys. With keys A, B, C, tapping B gives [1]. Checking A and then C gives [0, 2], and
     * unchecking A then leaves [2]. The list is never cleared, so it carries over between
     * createInAppView calls on the same instance.
     */
    private var checkedButtonIndex: MutableList<Int> = mutableListOf()
    override fun createInAppView(
        context: Context,
        campaignPayload: CampaignPayload,
        inAppView: (View) -> Unit
    ) {
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.feedback_view, null)
        val inAppMessage: ConstraintLayout = rootView.findViewById(R.id.inapp_message)
        // Color.parseColor throws IllegalArgumentException if the colour string cannot be parsed,
        // so both colour fields must hold valid colour strings.
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))
        val template: ConstraintLayout = rootView.findViewById(R.id.template)
        template.setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
        val titleTextView: TextView = rootView.findViewById(R.id.title)
        // The title map must be non-null or the !! throws. A missing or blank "text" entry hides
        // the title instead of showing an empty line.
        if (campaignPayload.title!!["text"].isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.text = campaignPayload.title!!["text"]
            titleTextView.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(context, titleTextView, campaignPayload.title)
        }
        val messageTextView: TextView = rootView.findViewById(R.id.textView)
        messageTextView.text = campaignPayload.message["text"]
        ViewEngineHelpers.setStyleToInAppWidgets(context, messageTextView, campaignPayload.message)
        val imageView: ImageView = rootView.findViewById(R.id.imageView)
        if (campaignPayload.image?.value.isNullOrBlank()) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            campaignPayload.image?.value?.let {
                ImageHelper.loadMediaFromCache(context, it, imageView)
            }
        }
        // Clipping is turned on whether or not an image is shown, so a loaded image is cut to the
        // view's outline.
        imageView.clipToOutline = true
        val close: ImageButton = rootView.findViewById(R.id.close)
        close.setOnClickListener {
            ViewEngineHelpers.dismissAction(context, rootView, campaignPayload)
        }
        val actionHandler = ActionHandler()
        // If no activity is available, the method returns before the option controls, the action
        // button or the inAppView callback are set up, so nothing is delivered to the caller.
        val activity: Activity = InAppModuleManager.getActivity() ?: return
        val feedbackType = campaignPayload.feedbackType
        // The feedback type is compared with the enum constant names. Any other value adds no
        // option controls, and the action button then sends an empty selection.
        if (feedbackType == SelectionType.SingleSelection.name) {
            addRadioButtons(context, rootView, campaignPayload.feedbackOptions)
        } else if (feedbackType == SelectionType.MultipleSelection.name) {
            addCheckBoxes(context, rootView, campaignPayload.feedbackOptions)
        }
        ViewEngineHelpers.buildFeedbackActionButton(context, rootView, campaignPayload) {
            // The lambda reads checkedButtonIndex when the button is pressed, not when it is
            // built, so it sends the latest selection. actionButton must contain a "type" entry
            // that names a CTATYPE constant, or valueOf throws.
            actionHandler.onActionPerformed(
                activity, CTA(
                    campaignPayload.actionButton!!["actionText"] as String?,
                    CTATYPE.valueOf(campaignPayload.actionButton!!["type"]!! as String),
                    campaignPayload.actionButton!!["action"] as String?
                ), campaignPayload, feedbackOptionIds = checkedButtonIndex
            )
        }
        inAppView(rootView)
    }

    override fun getViewType(campaignPayload: CampaignPayload): ViewType {
        return ViewType.TEXT
    }

    fun addRadioButtons(context: Context, view: View, options: Map<String, String>?) {
        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group)
        radioGroup.orientation = RadioGroup.VERTICAL
        options?.keys?.forEachIndexed { index, option ->
            val radioButtonLayout =
                LayoutInflater.from(context).inflate(R.layout.feedback_radio_button, null)
            val radioButton: RadioButton = radioButtonLayout.findViewById(R.id.radio_button)
            radioButton.layoutParams = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            // The inflated button keeps the layout's shared R.id.radio_button id. A fresh id gives
            // each option its own id in the RadioGroup, which uses child ids to keep only one
            // option checked.
            radioButton.id = View.generateViewId()
            radioButton.text = options[option]
            radioButton.setOnClickListener {
                Logger.d("FeedBackViewEngine", "$index radio button is selected: ")
                // Single selection: the clicked option replaces any previous choice
                checkedButtonIndex = mutableListOf(index)
            }
            radioGroup.addView(radioButton)
        }
    }

    fun addCheckBoxes(context: Context, view: View, options: Map<String, String>?) {
        val checkBoxGroup: LinearLayout = view.findViewById(R.id.check_box_group)
        options?.keys?.forEachIndexed { index, option ->
            val checkboxLayout =
                LayoutInflater.from(context).inflate(R.layout.feedback_check_box, null)
            val checkBox: CheckBox = checkboxLayout.findViewById(R.id.check_box)
            checkBox.id = View.generateViewId()
            checkBox.text = options[option]
            // The listener fires only when the checked state changes. The add and remove calls
            // therefore alternate for each box, and each index appears at most once.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                Logger.d("CHECKBOXES", "$index checked status: $isChecked")
                when (isChecked) {
                    true -> checkedButtonIndex.add(index)
                    // remove here takes the index value as the element to drop, not as a list
                    // position.
                    false -> checkedButtonIndex.remove(index)
                }
            }
            checkBoxGroup.addView(checkBox)
        }
    }
}
