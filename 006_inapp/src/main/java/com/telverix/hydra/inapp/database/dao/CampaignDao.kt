/*
 * Declares Room queries over the CampaignPayload table; reads return rows oldest first by
 * created_at.
 */
package com.telverix.hydra.inapp.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telverix.hydra.inapp.database.entity.CampaignPayload

@Dao
interface CampaignDao {
    @Query("SELECT * FROM  CampaignPayload ORDER BY created_at ASC LIMIT :limit")
    suspend fun getAllCampaigns(limit: Int): List<CampaignPayload?>

    /**
     * A campaign that conflicts with a stored row's key is dropped without error, and the stored
     * row is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCampaign(campaign: CampaignPayload)

    @Query("DELETE FROM CampaignPayload WHERE scope = :scope")
    suspend fun deleteCampaignWithScope(scope: String)

    @Query("DELETE FROM CampaignPayload")
    suspend fun deleteAllCampaigns()

    /**
     * LIKE with no wildcard is an exact match that ignores ASCII case; with a single return type
     * Room gives the first, oldest row, or null when none match.
     */
    @Query("SELECT * FROM CampaignPayload WHERE campaign_type like 'INSTANT' ORDER BY created_at ASC LIMIT :limit")
    suspend fun getInstantCampaignToDisplay(limit: Int): CampaignPayload?

    @Query("SELECT * FROM CampaignPayload WHERE campaign_type like 'APP_LAUNCH' ORDER BY created_at ASC LIMIT :limit")
    suspend fun getAppLaunchCampaignToDisplay(limit: Int): CampaignPayload?
}
