/*
 * Builds the pop-up in-app message view for a campaign payload in one of three layouts, picked by
 * getViewType from whether message text and an image are present. createInAppView routes to the
 * matching builder and hands the finished view to the callback. Each builder inflates its layout
 * and paints the outer backdrop with phoneBackgroundColor. It paints the card with
 * layoutBackgroundColor through ViewEngineHelpers and fills in text and image. It then wires the
 * close button and the CTA and action buttons to the same root view.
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

class PopupViewEngine: BaseViewEngine {

    /**
     * The callback is called at most once and synchronously; for a ViewType outside these three
     * nothing is built and the callback is not called.
     */
    override fun createInAppView(context: Context, campaignPayload: CampaignPayload, inAppView: (View) -> Unit) {
        val viewTypeLocal = getViewType(campaignPayload)
        when(viewTypeLocal) {
            ViewType.TEXT -> inAppView(createPopUpWithText(context, campaignPayload))
            ViewType.IMAGE -> inAppView(createPopUpWithImage(context, campaignPayload))
            ViewType.TEXT_AND_IMAGE -> inAppView(createPopUpWithImageAndText(context, campaignPayload))
            else -> {}
        }
    }

    /**
     * Text decides first: with message text "Hi" and an image value the result is TEXT_AND_IMAGE,
     * with "Hi" and a null or blank image it is TEXT, and with blank or missing text it is IMAGE
     * even when there is no image at all.
     */
    override fun getViewType(campaignPayload: CampaignPayload): ViewType {
        return if(!campaignPayload.message["text"].isNullOrBlank()) {
            if(!campaignPayload.image?.value.isNullOrBlank())
                ViewType.TEXT_AND_IMAGE
            else ViewType.TEXT
        }
        else {
            ViewType.IMAGE
        }
    }


    fun createPopUpWithText(context: Context, campaignPayload: CampaignPayload): View {
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent, so the returned view is detached until the caller attaches it.
        val popUpTextView = inflater.inflate(R.layout.pop_up_text_view, null)
        val inAppMessage = popUpTextView.findViewById<ConstraintLayout>(R.id.inapp_message)
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, so a bad
        // colour stops the view from being built.
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        val constraintLayout = popUpTextView.findViewById<ConstraintLayout>(R.id.container)
        with(ViewEngineHelpers) {
            constraintLayout.setRoundedCornersWithBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
        }
        val titleTextView = popUpTextView.findViewById<TextView>(R.id.title)
        // The title map must be non-null here or the !! throws; a blank title is set GONE so it
        // takes no space, and styling is applied only when it is shown.
        if(campaignPayload.title!!["text"].isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.text = campaignPayload.title!!["text"]
            titleTextView.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(context, titleTextView, campaignPayload.title!!)
        }
        val textView = popUpTextView.findViewById<TextView>(R.id.textView)
        textView.text = campaignPayload.message["text"]

        ViewEngineHelpers.setStyleToInAppWidgets(context, textView, campaignPayload.message)
        val closeButton = popUpTextView.findViewById<ImageButton>(R.id.close)
        // The listener captures the root view, so dismissAction gets the same view that was handed
        // to the caller.
        closeButton.setOnClickListener { ViewEngineHelpers.dismissAction(context, popUpTextView, campaignPayload) }
        // Both helpers take the root view, so the CTA and action button wiring works on whichever
        // of the three layouts was inflated.
        ViewEngineHelpers.handlePrimaryCTAClick(context, popUpTextView, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, popUpTextView, campaignPayload)
        return popUpTextView
    }

    fun createPopUpWithImage(context: Context, campaignPayload: CampaignPayload): View {
        val inflater = LayoutInflater.from(context)
        val popUpImageView = inflater.inflate(R.layout.pop_up_image_view, null)

        val inAppMessage = popUpImageView.findViewById<ConstraintLayout>(R.id.inapp_message)
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        val constraintLayout = popUpImageView.findViewById<ConstraintLayout>(R.id.container)
        with(ViewEngineHelpers) {
            constraintLayout.setRoundedCornersWithBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
        }
        val imageView = popUpImageView.findViewById<ImageView>(R.id.imageView)
        // With a null image nothing is loaded and the ImageView keeps what the layout gives it;
        // this layout has no title or message text to fill.
        campaignPayload.image?.let {
            ImageHelper.loadMediaFromCache(context, it.value, imageView)
        }

        val closeButton = popUpImageView.findViewById<ImageButton>(R.id.close)
        closeButton.setOnClickListener { ViewEngineHelpers.dismissAction(context, popUpImageView, campaignPayload) }
        ViewEngineHelpers.handlePrimaryCTAClick(context, popUpImageView, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, popUpImageView, campaignPayload)
        return popUpImageView
    }

    fun createPopUpWithImageAndText(context: Context, campaignPayload: CampaignPayload): View {
        val inflater = LayoutInflater.from(context)
        val popUpImageTextView = inflater.inflate(R.layout.pop_up_image_and_text_view, null)

        val inAppMessage = popUpImageTextView.findViewById<ConstraintLayout>(R.id.inapp_message)
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        // This layout names its card template rather than container.
        val constraintLayout = popUpImageTextView.findViewById<ConstraintLayout>(R.id.template)
        with(ViewEngineHelpers) {
            constraintLayout.setRoundedCornersWithBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
        }
        val titleTextView = popUpImageTextView.findViewById<TextView>(R.id.title)
        if(campaignPayload.title!!["text"].isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.text = campaignPayload.title!!["text"]
            titleTextView.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(context, titleTextView, campaignPayload.title!!)
        }
        val textView = popUpImageTextView.findViewById<TextView>(R.id.textView)
        textView.text = campaignPayload.message["text"]

        ViewEngineHelpers.setStyleToInAppWidgets(context, textView, campaignPayload.message)
        val imageView = popUpImageTextView.findViewById<ImageView>(R.id.imageView)
        // Clips the image to its outline so it follows the shape of the view's background instead
        // of drawing past it.
        imageView.clipToOutline = true
        campaignPayload.image?.let {
            ImageHelper.loadMediaFromCache(context, it.value, imageView)
        }

        val closeButton = popUpImageTextView.findViewById<ImageButton>(R.id.close)
        closeButton.setOnClickListener { ViewEngineHelpers.dismissAction(context, popUpImageTextView, campaignPayload) }
        ViewEngineHelpers.handlePrimaryCTAClick(context, popUpImageTextView, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, popUpImageTextView, campaignPayload)
        return popUpImageTextView
    }
}
