/*
 * Builds a full-screen in-app message from a campaign payload. It inflates one layout, applies the
 * payload's phone and layout background colours, fills and styles the title and message, and shows
 * or hides the image. It then wires the close, primary CTA and action-button handlers through
 * ViewEngineHelpers. Only after every part is bound is the view passed to the inAppView callback.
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

class FullScreenViewEngine : BaseViewEngine {

    /**
     * Reports TEXT_AND_IMAGE for every payload, even one with no image. When the image is missing,
     * createInAppView hides the image view instead of choosing another layout.
     */
    override fun getViewType(campaignPayload: CampaignPayload): ViewType {
        return ViewType.TEXT_AND_IMAGE
    }

    override fun createInAppView(
        context: Context,
        campaignPayload: CampaignPayload,
        inAppView: (View) -> Unit
    ) {
        val li = LayoutInflater.from(context)
        val view = li.inflate(R.layout.full_screen_image_and_text_view, null)

        val inappMessage = view.findViewById<ConstraintLayout>(R.id.inapp_message)
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
        // malformed colour aborts the build before inAppView is ever called.
        inappMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        val container = view.findViewById<ConstraintLayout>(R.id.container)
        container.setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))

        val title = view.findViewById<TextView>(R.id.title)
        // title must be non-null or the !! throws. A missing or blank "text" entry hides the title
        // and skips styling it.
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

        val message = view.findViewById<TextView>(R.id.textView)
        message.text = campaignPayload.message["text"]
        ViewEngineHelpers.setStyleToInAppWidgets(
            context,
            message,
            campaignPayload.message
        )

        val imageView = view.findViewById<ImageView>(R.id.imageView)

        // A null image and a blank value both hide the image view. Loading from the cache starts
        // only for a non-blank value.
        if (campaignPayload.image?.value.isNullOrBlank()) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            campaignPayload.image?.value?.let {
                ImageHelper.loadMediaFromCache(
                    context,
                    it,
                    imageView
                )
            }
        }
        imageView.clipToOutline = true

        val closeButton = view.findViewById<ImageButton>(R.id.close)
        closeButton.setOnClickListener {
            ViewEngineHelpers.dismissAction(context, view, campaignPayload)
        }
        // The CTA and action-button wiring happen before the callback, so the caller gets a view
        // that already responds to taps.
        ViewEngineHelpers.handlePrimaryCTAClick(context, view, campaignPayload)
        ViewEngineHelpers.buildActionButton(context, view, campaignPayload)
        inAppView(view)
    }
}
