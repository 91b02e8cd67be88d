/*
 * Parcelable pair of required colour strings, one selected, one unselected.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RatingTheme(
    val selectedColor: String,
    val unselectedColor: String
) : Parcelable
