/*
 * Builds the app-rating in-app view. It inflates a layout, applies the payload's background
 * colours, title, message, image and close button, and attaches the rating action button. The
 * finished view is then passed synchronously to the inAppView callback, only after every widget is
 * set up. The view type reported is TEXT_AND_IMAGE for any payload.
 */
package com.telverix.hydra.inapp.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.telverix.hydra.inapp.R
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.repository.model.ViewType
import com.telverix.hydra.inapp.utils.ImageHelper

class AppRatingViewEngine : BaseViewEngine {
  override fun createInAppView(
    context: Context,
    campaignPayload: CampaignPayload,
    inAppView: (View) -> Unit
  ) {
    val li = LayoutInflater.from(context)
    // Inflated with a null parent, so the view is not attached here; the caller receives it
    // through the callback.
    val view = li.inflate(R.layout.app_rating_view, null)
    // Color.parseColor throws IllegalArgumentException on a malformed colour string, and that
    // exception leaves this method.
    view.findViewById<ConstraintLayout>(R.id.inapp_message)
      .setBackgroundColor(Color.parseColor(campaignPayload.phoneBackgroundColor))
    
    view.findViewById<ConstraintLayout>(R.id.template)
      .setBackgroundColor(Color.parseColor(campaignPayload.layoutBackgroundColor))
    
    val titleView: TextView = view.findViewById<TextView>(R.id.title)
    // A null title map throws here because of the force unwrap, while a missing or blank "text"
    // entry just hides the title.
    if (campaignPayload.title!!["text"].isNullOrBlank()) {
      titleView.visibility = View.GONE
    } else {
      titleView.text = campaignPayload.title?.get("text")
      titleView.visibility = View.VISIBLE
      ViewEngineHelpers.setStyleToInAppWidgets(
        context,
        titleView,
        campaignPayload.title
      )
    }
    
    view.findViewById<TextView>(R.id.textView).text = campaignPayload.message["text"]
    ViewEngineHelpers.setStyleToInAppWidgets(
      context,
      view.findViewById<TextView>(R.id.textView),
      campaignPayload.message
    )
    
    view.findViewById<ImageButton>(R.id.close).setOnClickListener {
      // Closing delegates to the shared dismiss helper with the payload so the dismissal is tied
      // to this campaign.
      ViewEngineHelpers.dismissAction(context, view, campaignPayload)
    }
    
    val imageView = view.findViewById<android.widget.ImageView>(R.id.imageView)
    // Only a present but blank image value hides the image view
    if (campaignPayload.image?.value?.isBlank() == true) {
      // A null image or null value goes to the else branch instead, leaving a visible but empty
      // image view.
      view.findViewById<android.widget.ImageView>(R.id.imageView).visibility =
        View.GONE
    } else {
      view.findViewById<android.widget.ImageView>(R.id.imageView).visibility =
        View.VISIBLE
      campaignPayload.image?.value?.let {
        ImageHelper.loadMediaFromCache(
          context,
          it,
          imageView
        )
      }
    }
    // Clips drawing to the view's outline, so a rounded background shape also rounds the loaded
    // image.
    imageView.clipToOutline = true
    ViewEngineHelpers.buildAppRatingActionButton(context, view, campaignPayload)
    inAppView.invoke(view)
  }
  
  
  override fun getViewType(campaignPayload: CampaignPayload): ViewType {
    return ViewType.TEXT_AND_IMAGE
  }
}
