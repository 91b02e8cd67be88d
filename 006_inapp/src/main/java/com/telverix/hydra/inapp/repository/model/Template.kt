/*
 * Parcelable style bundle: optional title, message and CTA styles, two required color strings, and
 * a rating theme defaulting to null.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Template(
    val title: Style?,
    val message: Style?,
    val ctas: List<Style>?,
    val phoneBackgroundColor: String,
    val layoutBackgroundColor: String,
    val rating: RatingTheme? = null,
) : Parcelable
