/*
 * Parcelable call-to-action holding optional label and action strings plus a required CTATYPE.
 */
package com.telverix.hydra.inapp.repository.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CTA(
    val actionText: String?,
    val type: CTATYPE,
    val action: String?
) : Parcelable
