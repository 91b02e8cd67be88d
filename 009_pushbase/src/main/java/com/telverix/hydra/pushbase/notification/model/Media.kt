/*
 * Parcelable media item whose url, text and type are all non-null strings.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Media(
    val url: String,
    val text: String,
    val type: String,
) : Parcelable
