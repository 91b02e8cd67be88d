/*
 * Parcelable text styling made of five nullable strings, kept raw with no parsing or validation.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Style(
    val textColor: String?,
    val textSize: String?,
    val backgroundColor: String?,
    val textStyle:String?,
    val textFont:String?
) : Parcelable
