/*
 * Deletes the given campaign through the controller obtained from InAppProvider for the context,
 * suspending until that deletion call returns.
 */
package com.telverix.hydra.inapp.view

import android.content.Context
import com.telverix.hydra.inapp.InAppProvider
import com.telverix.hydra.inapp.database.entity.CampaignPayload

internal suspend fun handleUnshownInApp(
    context: Context,
    campaignPayload: CampaignPayload
) {
    val inAppController = InAppProvider.getInAppController(context)
    inAppController.deleteInApp(campaignPayload)
}
