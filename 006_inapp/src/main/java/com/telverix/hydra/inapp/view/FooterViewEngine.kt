/*
 * Builds a footer in-app message and passes the view to the caller's callback. getViewType picks
 * one of two builders depending on whether the payload has a non-blank image value. Both builders
 * inflate their own layout and apply the phone and layout background colours. Both then fill the
 * message text and an optional title, wire the close button to dismissal, and attach the primary
 * click and action button through ViewEngineHelpers. Only the text-and-image builder loads the
 * cached image into its image view.
 */
package com.telverix.hydra.inapp.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.repository.model.ViewType
import com.telverix.hydra.inapp.utils.ImageHelper

internal class FooterViewEngine : BaseViewEngine {

    override fun createInAppView(
        context: Context,
        campaignPayload: CampaignPayload,
        inAppView: (View) -> Unit
    ) {
        val viewType = getViewType(campaignPayload)
        // Every view type other than TEXT_AND_IMAGE falls through to the text-only layout.
        when (viewType) {
            ViewType.TEXT_AND_IMAGE -> {
                createFooterWithTextAndImage(context, campaignPayload, inAppView)
            }

            else -> {
                createFooterWithText(context, campaignPayload, inAppView)
            }
        }
    }

    override fun getViewType(campaignPayload: CampaignPayload): ViewType {
        // A null image, a null value or a blank value such as " " all give TEXT. Any non-blank
        // value, such as "banner.png", gives TEXT_AND_IMAGE.
        return if (!campaignPayload.image?.value.isNullOrBlank()) {
            ViewType.TEXT_AND_IMAGE
        } else {
            ViewType.TEXT
        }
    }

    fun createFooterWithTextAndImage(
        context: Context,
        campaignPayload: CampaignPayload,
        inAppView: (View) -> Unit
    ) {
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.footer_with_text_image_view, null)
        val inAppMessage: ConstraintLayout = rootView.findViewById(R.id.inapp_message)
        // Both colour strings must be parseable by Color.parseColor, which throws
        // IllegalArgumentException otherwise.
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))
        val template: ConstraintLayout = rootView.findViewById(R.id.template)
        template.setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
        val textView: TextView = rootView.findViewById(R.id.textView)
        textView.text = campaignPayload.message["text"]
        ViewEngineHelpers.setStyleToInAppWidgets(context, textView, campaignPayload.message)
        val titleTextView: TextView = rootView.findViewById(R.id.title)
        // The title map must be non-null because of the !!. A missing or blank "text" entry hides
        // the title view.
        if (campaignPayload.title!!["text"].isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.text = campaignPayload.title!!["text"]
            titleTextView.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(context, titleTextView, campaignPayload.title)
        }
        val imageView: ImageView = rootView.findViewById(R.id.imageView)
        val close: ImageButton = rootView.findViewById(R.id.close)
        close.setOnClickListener {
            ViewEngineHelpers.dismissAction(context, rootView, campaignPayload)
        }
        ViewEngineHelpers.handlePrimaryCTAClick(context, rootView, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, rootView, campaignPayload)
        // The image is loaded after all click handlers are wired. Because getViewType chose this
        // builder, the value is non-blank here.
        campaignPayload.image?.value?.let {
            ImageHelper.loadMediaFromCache(context, it, imageView)
        }
        inAppView(rootView)
    }

    /**
     * Uses the same steps as the text-and-image builder, but inflates the text-only layout and
     * never touches an image view.
     */
    fun createFooterWithText(
        context: Context,
        campaignPayload: CampaignPayload,
        inAppView: (View) -> Unit
    ) {
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.footer_with_text_view, null)
        val inAppMessage: ConstraintLayout = rootView.findViewById(R.id.inapp_message)
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))
        val template: ConstraintLayout = rootView.findViewById(R.id.template)
        template.setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
        val textView: TextView = rootView.findViewById(R.id.textView)
        textView.text = campaignPayload.message["text"]
        ViewEngineHelpers.setStyleToInAppWidgets(context, textView, campaignPayload.message)
        val titleTextView: TextView = rootView.findViewById(R.id.title)
        // As in the image variant, the title view is hidden when its text is missing or blank, and
        // the title map must be non-null.
        if (campaignPayload.title!!["text"].isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.text = campaignPayload.title!!["text"]
            titleTextView.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(context, titleTextView, campaignPayload.title)
        }
        val close: ImageButton = rootView.findViewById(R.id.close)
        close.setOnClickListener {
            ViewEngineHelpers.dismissAction(context, rootView, campaignPayload)
        }
        ViewEngineHelpers.handlePrimaryCTAClick(context, rootView, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, rootView, campaignPayload)
        inAppView(rootView)
    }
}
