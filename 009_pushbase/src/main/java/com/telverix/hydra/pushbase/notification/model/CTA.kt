/*
 * Parcelable call-to-action with a required CTATYPE and nullable text and action strings.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CTA(
    val actionText: String?,
    val type: CTATYPE,
    val action: String?,
) : Parcelable
