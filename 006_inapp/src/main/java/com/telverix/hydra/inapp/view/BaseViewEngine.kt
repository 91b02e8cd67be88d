/*
 * Contract for in-app template renderers: createInAppView hands the built view to a callback, and
 * getViewType reports the payload's ViewType.
 */
package com.telverix.hydra.inapp.view

import android.content.Context
import android.view.View
import com.telverix.hydra.inapp.database.entity.CampaignPayload
import com.telverix.hydra.inapp.repository.model.ViewType

interface BaseViewEngine {
  fun createInAppView(
    context: Context,
    campaignPayload: CampaignPayload,
    inAppView: (View) -> Unit
  )
  
  fun getViewType(campaignPayload: CampaignPayload): ViewType
}
