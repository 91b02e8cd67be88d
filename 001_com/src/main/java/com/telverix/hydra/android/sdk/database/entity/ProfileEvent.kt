package com.telverix.hydra.android.sdk.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A table of the database's schema that no code reads or writes.
 */
@Entity(tableName = "ProfileEvent")
data class ProfileEvent(@PrimaryKey val id: String)
