/*
 * Builds a header-style in-app message and picks one of two layouts by whether the payload carries
 * a non-blank image value. createInAppView asks getViewType for the type and routes to
 * createHeaderWithTextAndImage or createHeaderWithText. Each builder inflates its own layout,
 * applies the phone and layout background colours, sets and styles the message and optional title,
 * and wires close, primary CTA and action button through ViewEngineHelpers. Each then hands the
 * view to the inAppView callback. The two builders differ only in the layout resource and the
 * image-loading step.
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
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.repository.model.ViewType
import com.telverix.hydra.inapp.utils.ImageHelper

class HeaderViewEngine : BaseViewEngine {

    /**
     * Example: an image value of null or "  " gives TEXT, while any non-blank value gives
     * TEXT_AND_IMAGE. That result alone decides which builder createInAppView calls.
     */
    override fun getViewType(campaignPayload: CampaignPayload): ViewType {
        return if (campaignPayload.image?.value.isNullOrBlank()) {
            ViewType.TEXT
        } else {
            ViewType.TEXT_AND_IMAGE
        }
    }

    override fun createInAppView(
        context: Context,
        campaignPayload: CampaignPayload,
        inAppView: (View) -> Unit
    ) {
        Logger.v("createInAppView() : Will try to create Header in-app.")
        val viewType = getViewType(campaignPayload)
        if (viewType == ViewType.TEXT_AND_IMAGE) {
            createHeaderWithTextAndImage(context, campaignPayload, inAppView)
        } else {
            createHeaderWithText(context, campaignPayload, inAppView)
        }
    }

    /**
     * createInAppView reaches this builder only when getViewType found a non-blank image value.
     */
    fun createHeaderWithTextAndImage(context: Context, campaignPayload: CampaignPayload, inAppView: (View) -> Unit) {
        val li = LayoutInflater.from(context)
        val view = li.inflate(R.layout.header_with_text_and_image_view, null)

        val inappMessage = view.findViewById<ConstraintLayout>(R.id.inapp_message)
        // parseColor throws IllegalArgumentException on an unparsable colour string, and in that
        // case the view is never delivered.
        inappMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        // In the header layouts the inner container has the id template, not container as in the
        // full-screen layout.
        val container = view.findViewById<ConstraintLayout>(R.id.template)
        container.setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))

        val message = view.findViewById<TextView>(R.id.textView)
        message.text = campaignPayload.message["text"]
        ViewEngineHelpers.setStyleToInAppWidgets(
            context,
            message,
            campaignPayload.message
        )

        val title = view.findViewById<TextView>(R.id.title)
        // title must be non-null or the !! throws. A null or blank "text" entry hides the title
        // view and leaves it unstyled.
        if (campaignPayload.title!!["text"].isNullOrBlank()) {
            title.visibility = View.GONE
        } else {
            title.text = campaignPayload.title["text"]
            title.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(
                context,
                title,
                campaignPayload.title
            )
        }

        val imageView = view.findViewById<ImageView>(R.id.imageView)

        val closeButton = view.findViewById<ImageButton>(R.id.close)
        closeButton.setOnClickListener {
            ViewEngineHelpers.dismissAction(context, view, campaignPayload)
        }
        // These handlers are attached before the image load and before inAppView, so the delivered
        // view already responds to close and CTA taps.
        ViewEngineHelpers.handlePrimaryCTAClick(context, view, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, view, campaignPayload)

        // The safe calls skip loading when image or its value is null. On the createInAppView
        // route the value here is non-blank.
        campaignPayload.image?.value?.let {
            ImageHelper.loadMediaFromCache(context, it, imageView)
        }

        inAppView(view)
    }

    fun createHeaderWithText(context: Context, campaignPayload: CampaignPayload, inAppView: (View) -> Unit) {
        val li = LayoutInflater.from(context)
        // The text-only layout is inflated here, and this path never looks up or loads an image
        // view.
        val view = li.inflate(R.layout.header_with_text_view, null)

        val inappMessage = view.findViewById<ConstraintLayout>(R.id.inapp_message)
        inappMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        val container = view.findViewById<ConstraintLayout>(R.id.template)
        container.setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))

        val message = view.findViewById<TextView>(R.id.textView)
        message.text = campaignPayload.message["text"]

        ViewEngineHelpers.setStyleToInAppWidgets(
            context,
            message,
            campaignPayload.message
        )

        val title = view.findViewById<TextView>(R.id.title)
        if (campaignPayload.title!!["text"].isNullOrBlank()) {
            title.visibility = View.GONE
        } else {
            title.text = campaignPayload.title["text"]
            title.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(
                context,
                title,
                campaignPayload.title
            )
        }

        val closeButton = view.findViewById<ImageButton>(R.id.close)
        closeButton.setOnClickListener {
            ViewEngineHelpers.dismissAction(context, view, campaignPayload)
        }
        ViewEngineHelpers.handlePrimaryCTAClick(context, view, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, view, campaignPayload)
        // The callback is invoked directly and once, with the fully bound view.
        inAppView(view)
    }
}
