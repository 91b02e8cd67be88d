/*
 * Room access to the ClientSecret table: reads the row for one account, inserts a row unless its
 * key already exists, and clears every stored secret at once.
 */
package com.telverix.hydra.android.sdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.telverix.hydra.android.sdk.database.entity.ClientSecret

@Dao
interface ClientSecretDao {

    @Query("SELECT * FROM ClientSecret where account_id = :accountId")
    suspend fun getClientSecret(accountId: String) : ClientSecret

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertClientSecret(clientSecret: ClientSecret)

    @Query("DELETE FROM ClientSecret")
    suspend fun deleteClientSecret()

}
