/*
 * Parcelable expanded content: a required message, a nullable image, and CTA and Media lists, none
 * with defaults.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class NotificationExpandedDetails(
    val message: String,
    val image: String?,
    val ctas: List<CTA>,
    val style: STYLE,
    val media: List<Media>
) : Parcelable
