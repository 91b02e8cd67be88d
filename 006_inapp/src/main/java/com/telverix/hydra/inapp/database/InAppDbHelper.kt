/*
 * Declares suspend operations to read, insert and delete stored in-app campaigns, and to pick one
 * instant or app-launch campaign to display.
 */
package com.telverix.hydra.inapp.database

import com.telverix.hydra.inapp.database.entity.CampaignPayload

interface InAppDbHelper {
    suspend fun getAllCampaigns(limit: Int): List<CampaignPayload?>

    suspend fun insertCampaign(campaign: CampaignPayload)

    suspend fun deleteCampaignWithScope(scope: String)

    suspend fun deleteAllCampaigns()

    suspend fun getInstantCampaignToDisplay(limit: Int): CampaignPayload?

    suspend fun getAppLaunchCampaignToDisplay(limit: Int): CampaignPayload?
}
