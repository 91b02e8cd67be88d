/*
 * Parcelable pairing a list of option strings with a SelectionType value.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FeedbackOptions(
    val selectionType: SelectionType,
    val options: List<String>
) : Parcelable
