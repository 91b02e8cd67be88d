/*
 * Parcelable notification content where only message is required; title, image and cta default to
 * null.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
 data class NotificationBody(
     val title: String? = null,
     val message: String,
     val image: String? = null,
     val cta: CTA? = null
 ) : Parcelable
