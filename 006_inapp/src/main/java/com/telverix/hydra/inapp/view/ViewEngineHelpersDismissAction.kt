/*
 * Forwards a campaign's dismissal, with its autoDismiss flag unchanged, to the controller obtained
 * from InAppProvider for the given context.
 */
package com.telverix.hydra.inapp.view

import android.content.Context
import com.telverix.hydra.inapp.InAppProvider
import com.telverix.hydra.inapp.database.entity.CampaignPayload

internal suspend fun dismissAction(
    context: Context,
    campaignPayload: CampaignPayload,
    autoDismiss: Boolean
) {
    // The controller is looked up on every call; nothing is cached here.
    val inAppController = InAppProvider.getInAppController(context)
    inAppController.inAppIsDismissed(context, campaignPayload, autoDismiss)
}
