/*
 * Implements InAppDbHelper by passing each call unchanged to the CampaignDao from InAppRoomDB, so
 * ordering, limits and conflict handling all come from the DAO's queries.
 */
package com.telverix.hydra.inapp.database

import com.telverix.hydra.inapp.database.db.InAppRoomDB
import com.telverix.hydra.inapp.database.entity.CampaignPayload

/**
 * Holds no state of its own; the DAO is fetched from the database on every call.
 */
class InAppDbManager(private val inAppRoomDB: InAppRoomDB) : InAppDbHelper {
    override suspend fun getAllCampaigns(limit: Int): List<CampaignPayload?> {
        return inAppRoomDB.campaignDoa().getAllCampaigns(limit)
    }

    override suspend fun insertCampaign(campaign: CampaignPayload) {
        inAppRoomDB.campaignDoa().insertCampaign(campaign)
    }

    override suspend fun deleteCampaignWithScope(scope: String) {
        inAppRoomDB.campaignDoa().deleteCampaignWithScope(scope)
    }

    override suspend fun deleteAllCampaigns() {
        inAppRoomDB.campaignDoa().deleteAllCampaigns()
    }

    /**
     * A null result means no stored campaign matched that type.
     */
    override suspend fun getInstantCampaignToDisplay(limit: Int): CampaignPayload? {
        return inAppRoomDB.campaignDoa().getInstantCampaignToDisplay(limit)
    }

    override suspend fun getAppLaunchCampaignToDisplay(limit: Int): CampaignPayload? {
        return inAppRoomDB.campaignDoa().getAppLaunchCampaignToDisplay(limit)
    }
}
