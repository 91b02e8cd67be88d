/*
 * Builds the star-rating in-app view: a title and message set up as in the pop-up engine, a plain
 * card background, a tinted rating bar, and a rating action button. Tapping that button reports
 * the chosen star count through ActionHandler. The view reaches the callback only when
 * InAppModuleManager has a current activity; otherwise nothing is shown and no action button is
 * built.
 */
package com.telverix.hydra.inapp.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.lifecycle.InAppModuleManager
import com.telverix.hydra.inapp.repository.model.CTA
import com.telverix.hydra.inapp.repository.model.CTATYPE
import com.telverix.hydra.inapp.repository.model.ViewType

class StarRatingViewEngine: BaseViewEngine {
    override fun createInAppView(context: Context, campaignPayload: CampaignPayload, inAppView: (View) -> Unit) {
        val inflater = LayoutInflater.from(context)
        val starRatingView = inflater.inflate(R.layout.star_rating_view, null)

        val inAppMessage = starRatingView.findViewById<ConstraintLayout>(R.id.inapp_message)
        inAppMessage.setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))

        val constraintLayout = starRatingView.findViewById<ConstraintLayout>(R.id.template)
        // Unlike the pop-up engine, the card gets a flat colour with no rounded corners.
        constraintLayout.setBackgroundColor(
            Color.parseColor(campaignPayload.layoutBackgroundColor)
        )

        val titleTextView = starRatingView.findViewById<TextView>(R.id.title)
        // A null title map throws here; a blank title is hidden with GONE.
        if(campaignPayload.title!!["text"].isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.text = campaignPayload.title!!["text"]
            titleTextView.visibility = View.VISIBLE
            ViewEngineHelpers.setStyleToInAppWidgets(context, titleTextView, campaignPayload.title!!)
        }
        val textView = starRatingView.findViewById<TextView>(R.id.textView)
        textView.text = campaignPayload.message["text"]

        ViewEngineHelpers.setStyleToInAppWidgets(context, textView, campaignPayload.message)

        val closeButton = starRatingView.findViewById<ImageButton>(R.id.close)
        closeButton.setOnClickListener { ViewEngineHelpers.dismissAction(context, starRatingView, campaignPayload) }

        val ratingBar = starRatingView.findViewById<RatingBar>(R.id.ratingBar)
        // A null progress drawable leaves stars null, and both tints are skipped; a drawable of
        // another type makes the cast throw.
        val stars = ratingBar.progressDrawable as LayerDrawable?
        // Layer 2 is the progress (selected stars) layer
        campaignPayload.selectedColor?.let {
            // SRC_ATOP draws the colour only over the layer's own pixels, so the star shapes stay
            // while their colour changes.
            stars?.getDrawable(2)?.setColorFilter(
                Color.parseColor(it),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        // Layer 1 is the secondary progress (unselected stars) layer
        campaignPayload.unselectedColor?.let {
            stars?.getDrawable(1)?.setColorFilter(
                Color.parseColor(it),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // There is one handler per built view, captured by the button's click lambda;
        // rating.toInt() truncates, so 3.5 stars is reported as 3.
        val actionHandler = ActionHandler()
        // The activity is captured now and used for every later tap, and the callback is called
        // inside this block, so without an activity the caller gets no view.
        InAppModuleManager.getActivity()?.let { activity ->
            ViewEngineHelpers.buildRatingActionButton(context, starRatingView, campaignPayload) {
                // The CTA is read from actionButton when the button is tapped, not when the view
                // is built; the button is only built when its type names a CTATYPE constant.
                actionHandler.onActionPerformed(
                    activity,
                    CTA(
                        campaignPayload.actionButton!!["actionText"] as String?,
                        CTATYPE.valueOf(campaignPayload.actionButton!!["type"]!! as String),
                        campaignPayload.actionButton!!["action"] as String?
                    ),
                    campaignPayload,
                    ratingBar.rating.toInt()
                )
            }

            inAppView(starRatingView)
        }
    }

    override fun getViewType(campaignPayload: CampaignPayload): ViewType {
       // Fixed at TEXT whatever the payload; createInAppView here does not consult it.
       return ViewType.TEXT
    }
}
